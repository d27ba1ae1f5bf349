/*
 * One device event entry, with its ID taken from the "event_id" key and its other fields kept as
 * raw strings.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceEventInfo {
    @SerializedName("created_at")
    public String createdAt;
    public String spec;
    public String level;
    public String ctx;
    @SerializedName("event_id")
    public int eventID;
}
