/*
 * Light node record including address, line count, and online and speech flags; getDest formats a
 * destination string.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class lightNodeInfo {
    @SerializedName("light_id")
    public int     lightID;
    public String  name;
    public String  spec;
    public int     addr;
    public int     lines;
    @SerializedName("online")
    public boolean isOnline;
    public boolean speech;

    public String getDest(int id){
        return "light://"+id;
    }
}
