/*
 * Registration body with phone, code, password and a userName that Gson sends as user_name.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class userRegistRequest {
    public String phone;
    public String code;
    @SerializedName("user_name")
    public String userName;
    public String password;
}
