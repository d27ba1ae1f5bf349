/*
 * One user message with direction, format, content, title and level strings, tied to a device by
 * "devid" and marked Serializable.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class userMessageInfo implements Serializable {
    @SerializedName("created_at")
    public String createdAt;
    public String       direction;
    public String       format;
    public String       content;
    public String       title;
    public String  level;
    @SerializedName("devid")
    public int     deviceID;
    public String  stat;
    /**
     * Read state comes from "readstat", separate from stat.
     */
    @SerializedName("readstat")
    public String  readStat;
    public int     id;

}
