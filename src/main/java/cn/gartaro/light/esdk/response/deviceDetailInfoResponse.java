/*
 * Gson-mapped detail record of one device: identity, ownership, address, plan and online state.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceDetailInfoResponse {
    public int id;
    public String name;
    public String note;
    /**
     * An int here, unlike the String chipID elsewhere, so Gson needs a numeric JSON value.
     */
    @SerializedName("chip_id")
    public int chipID;
    @SerializedName("app_id")
    public int appID;
    @SerializedName("dev_uuid")
    public String devUUID;
    @SerializedName("created_at")
    public String createdAt;
    public String stat;
    public String latest;
    public int[] pictures;
    public String address;
    @SerializedName("com_id")
    public int comID;
    @SerializedName("ip_addr")
    public String ipAddr;
    @SerializedName("plan_id")
    public int planID;
    /**
     * If the key is absent in the JSON, it stays false.
     */
    public boolean online;
}
