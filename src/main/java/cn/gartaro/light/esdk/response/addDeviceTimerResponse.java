/*
 * Gson-mapped result of creating a device timer; the JSON key "cron_id" is read into timerID.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class addDeviceTimerResponse {
    @SerializedName("device_id")
    public int    deviceID;
    public String dest;
    public String spec;
    @SerializedName("created_at")
    public String createdAt;
    public String act;
    @SerializedName("device_name")
    public String deviceName;
    @SerializedName("cron_id")
    public int timerID;
}
