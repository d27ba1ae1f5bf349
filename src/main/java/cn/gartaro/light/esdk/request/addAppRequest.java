/*
 * Gson request body for creating an app; projectID is sent as project_id.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class addAppRequest {
    public String name;
    public String note;
    public String address;

    @SerializedName("project_id")
    public String projectID;
}
