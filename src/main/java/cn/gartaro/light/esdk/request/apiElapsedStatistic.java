/*
 * One timing sample keyed by request ID, which is sent as req_id. t holds the elapsed value the
 * caller passes in.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class apiElapsedStatistic {
    @SerializedName("req_id")
    public String reqID;
    public int t;

    public apiElapsedStatistic(String reqID, int t) {
        this.reqID = reqID;
        this.t = t;
    }
}
