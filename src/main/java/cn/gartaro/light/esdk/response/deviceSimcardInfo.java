/*
 * SIM card status for a device with a found flag, usage and plan as doubles, and carrier, ICCID,
 * IMSI and expiry strings.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceSimcardInfo {
    public boolean found;
    public double  used;
    public String carrier;
    @SerializedName("out_bound")
    public String outBound;
    public String iccid;
    public String imsi;
    public double  plan;
    @SerializedName("expire_at")
    public String  expireAt;
    @SerializedName("dev_id")
    public int     devID;
}
