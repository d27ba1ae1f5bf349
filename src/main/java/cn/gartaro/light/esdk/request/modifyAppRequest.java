/*
 * Edit body with the same fields as the add-app body: name, note, address and project_id.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class modifyAppRequest {
    public String name;
    public String note;
    public String address;

    @SerializedName("project_id")
    public String projectID;
}
