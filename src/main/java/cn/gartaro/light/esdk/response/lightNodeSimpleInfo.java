/*
 * Light node record like lightNodeInfo but also carrying the owning deviceID; its online flag is
 * read from "online" by name.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class lightNodeSimpleInfo {
    @SerializedName("device_id")
    public int     deviceID;
    @SerializedName("light_id")
    public int     lightID;
    public String  name;
    public String  spec;
    public int     addr;
    public int     lines;
    public boolean online;
    public boolean speech;
}
