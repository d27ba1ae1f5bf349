/*
 * Device location record holding two coordinate pairs, one under bd_ keys and one under tx_ keys,
 * plus address and version strings.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceLocationInfo {
    public String address;
    public String name;
    /**
     * Coordinates are doubles; a missing key yields 0.0.
     */
    @SerializedName("bd_lng")
    public double bdLng;
    @SerializedName("tx_lng")
    public double txLng;
    @SerializedName("app_name")
    public String appName;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("bd_lat")
    public double bdLat;
    @SerializedName("tx_lat")
    public double txLat;
    public String version;
    public String timestamp;
    public String latest;
}
