/*
 * Minimal app record of id and name, mapped by Gson.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class appSimpleInfo {
    @SerializedName("id")
    public  int id;
    public  String name;
}
