/*
 * Request body for adding a device, plus a helper that takes the part of a QR link after a fixed
 * prefix.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class addDeviceRequest {
    public String name;
    public String uuid;
    @SerializedName("app_id")
    public int appID;

    /**
     * Returns the text after the prefix, or an empty string when the URL does not start with it; a
     * null url throws on startsWith.
     */
    public static String extractV2Qr(String url) {
        String prefix = "https://light.vendor.example/v2/";
        if (!url.startsWith(prefix)) {
            return "";
        }
        return url.substring(prefix.length());
    }
}
