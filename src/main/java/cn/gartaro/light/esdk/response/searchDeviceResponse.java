/*
 * Device search hit mapping the JSON keys "id" and "name" to devID and devName, plus chipID.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class searchDeviceResponse {
    @SerializedName("chip_id")
    public String chipID;
    @SerializedName("id")
    public int    devID;
    @SerializedName("name")
    public String devName;
}
