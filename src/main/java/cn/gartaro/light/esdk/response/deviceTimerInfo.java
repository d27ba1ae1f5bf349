/*
 * One scheduled timer on a device as returned in deviceTimerListResponse, naming its target light,
 * line and device by both ID and name.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceTimerInfo {
    /**
     * The JSON key "cron_id" fills timerID, matching addDeviceTimerResponse.
     */
    @SerializedName("cron_id")
    public int    timerID;
    public String name;
    public String spec;
    public String act;
    public boolean repeat;
    public String stat;
    @SerializedName("light_id")
    public int lightID;
    @SerializedName("light_name")
    public String lightName;
    @SerializedName("line_id")
    public int lineID;
    @SerializedName("line_name")
    public String lineName;
    @SerializedName("device_id")
    public int    deviceID;
    @SerializedName("device_name")
    public String deviceName;
    @SerializedName("created_at")
    public String createdAt;
    /**
     * Read from "dest_proto" and kept next to dest as a separate raw string.
     */
    @SerializedName("dest_proto")
    public String destProto;
    public String dest;
}
