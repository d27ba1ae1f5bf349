/*
 * Basic device record; unlike most device classes, chipID is read from the "imei" key.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceBaseInfo {
    public String name;
    public int    id;
    @SerializedName("plan_id")
    public int planID;
    @SerializedName("imei")
    public String chipID;
}
