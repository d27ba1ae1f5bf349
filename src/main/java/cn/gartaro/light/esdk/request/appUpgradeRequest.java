/*
 * Upgrade request body with a name, the current value and a phone_id.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class appUpgradeRequest {
    public String name;
    public String current;

    @SerializedName("phone_id")
    public String phoneID;
}
