/*
 * User action log of a device: a total count and history entries, each naming user, channel, auth
 * mode, target, action, state and result.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceUserLogResponse {
    public int total;
    public deviceUserLogItem[]  history;

    /**
     * As a non-static inner class, each item belongs to an enclosing deviceUserLogResponse
     * instance.
     */
    public  class deviceUserLogItem{
        @SerializedName("log_id")
        public int      logID;
        public String   channel;
        @SerializedName("auth_mode")
        public String   authMode;
        @SerializedName("timestamp")
        public String   timestamp;
        @SerializedName("user_name")
        public String   userName;
        @SerializedName("dev_name")
        public String   devName;
        public String   action;
        @SerializedName("dest_name")
        public String   destName;
        public String   state;
        public String   result;
    }
}
