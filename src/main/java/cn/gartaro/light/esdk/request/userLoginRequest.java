/*
 * Login body whose fields default to empty strings rather than null; loginName is sent as
 * loginname.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class userLoginRequest {
    @SerializedName("loginname")
    public String loginName;
    public String password;
    public String mode;

    {
        loginName = "";
        password = "";
        mode = "";
    }
}
