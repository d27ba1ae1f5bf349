/*
 * Server-provided informational texts, all kept as plain strings; only the reg_help and
 * user_manual keys are renamed.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class serverAboutInfo {
    public String about;
    public String cust;
    public String sale;
    @SerializedName("reg_help")
    public String regHelp;
    public String addr;
    @SerializedName("user_manual")
    public String userManual;
}
