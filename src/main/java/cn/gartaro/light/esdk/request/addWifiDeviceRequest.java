/*
 * Gson request body for adding a Wi-Fi device; appID and chipID are sent as app_id and chip_id.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class addWifiDeviceRequest {
    public String name;
    public int lines;
    public boolean bright;
    @SerializedName("app_id")
    public int appID;
    @SerializedName("chip_id")
    public String chipID;
}
