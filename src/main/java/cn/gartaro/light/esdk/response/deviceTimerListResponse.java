/*
 * One page of device timers, read from the "cron_list" key.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceTimerListResponse extends  Pagination{
    @SerializedName("cron_list")
    public deviceTimerInfo[] timerLists;
}
