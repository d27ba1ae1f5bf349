/*
 * Gson model of device-reported info, with chip_id and type mapped to chipID and devType. toJson
 * and fromJson each convert it with a fresh Gson instance.
 */
package cn.gartaro.light.esdk.request.lmode;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class deviceInfo {
    public String lines;
    public int bright;
    public String chip;

    @SerializedName("chip_id")
    public String chipID;

    @SerializedName("type")
    public String devType;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static deviceInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, deviceInfo.class);
    }
}
