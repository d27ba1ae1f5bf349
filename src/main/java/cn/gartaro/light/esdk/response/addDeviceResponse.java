/*
 * Gson-mapped result of adding a device, linking the new device ID to its app and chip.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class addDeviceResponse {
    @SerializedName("app_id")
    public int    appID; //关联的AppID
    public String name; //设备名称
    public String handler;
    public String latest;
    @SerializedName("chip_id")
    public String chipID; //设备的物理ID
    @SerializedName("device_id")
    public int    deviceID; //新建的设备ID
}
