/*
 * Compact device record whose static signalViaRssi maps the rssi field to a signal level from 0 to
 * 5.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceSimpleInfo {
    public String   name;
    public String   handler;
    public String   spec;
    public boolean  online;
    public int      rssi;
    /**
     * chipID is filled from the "imei" key.
     */
    @SerializedName("imei")
    public String   chipID;
    public String   address;
    @SerializedName("default_light")
    public int      defaultLightID;
    @SerializedName("dev_id")
    public int      devID;
    @SerializedName("created_at")
    public String   createdAt;
    public String   stat;
    /**
     * 由设备的rssi值来判断设备的附近网络的质量，判断规则为：
     rssi为0时，信号强度为0
     rssi为1时，信号强度为1
     rssi不超过15时，信号强度为2
     rssi不超过25时，信号强度为3
     rssi不超过30时，信号强度为4
     rssi为31时，信号强度为5
     其它值时，信号强度为0
     */
    public static int signalViaRssi(int rssi){
        // Order matters because each test returns: 20 skips ==0, ==1 and <=15, then returns 3 at
        // <=25; 31 returns 5; 32 falls through to 0.
        if(rssi==0) return 0;
        if(rssi==1) return 1;
        if(rssi<=15) return 2;
        if(rssi<=25) return 3;
        if(rssi<=30) return 4;
        if(rssi==31) return 5;
        return 0;
    }
}
