/*
 * Holds the Gson-mapped result of creating an app; its timestamp is read from the JSON key
 * "create_at", not "created_at".
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class addAppResponse {
    public int     id;
    public String  key;
    @SerializedName("dev_key")
    public String  devKey;
    public String  password;
    @SerializedName("create_at")
    public String  createdAt;
}
