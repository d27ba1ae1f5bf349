/*
 * Device record as listed in deviceListResponse, naming the app, company and manufacturer each
 * device belongs to as ID and name pairs.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceInfoResponse {
    public int    id;
    public String name;
    public String note;
    @SerializedName("chip_id")
    public String chipID;
    @SerializedName("app_id")
    public int    appID;
    @SerializedName("app_name")
    public String appName;
    @SerializedName("company_id")
    public int    companyID;
    @SerializedName("company_name")
    public String companyName;
    @SerializedName("manufacturer_id")
    public int    manufacturerID;
    @SerializedName("manufacturer_name")
    public String manufacturerName;
    public String stat;
    public String alive;
    /**
     * The key is "create_at" and the field createAt, spelled differently from the "created_at"
     * used by other classes.
     */
    @SerializedName("create_at")
    public String createAt;
    public String latest;
}
