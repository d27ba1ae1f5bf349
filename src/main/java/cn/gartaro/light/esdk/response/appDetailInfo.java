/*
 * Gson-mapped detail record for one app, used as the element type of appListResponse.apps.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class appDetailInfo {
    public int id;
    public String name;
    public String address;
    public String note;
    @SerializedName("created_at")
    public String createdAt;
    public String stat;
    @SerializedName("project_id")
    public String projectID;
    public int[] pictures;
    /**
     * Filled from "com_id"; a missing key leaves it 0.
     */
    @SerializedName("com_id")
    public int companyID;
}
