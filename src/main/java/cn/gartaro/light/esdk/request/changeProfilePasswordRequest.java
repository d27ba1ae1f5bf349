/*
 * Password change body; Gson sends the fields as old_password and new_password.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class changeProfilePasswordRequest {
    @SerializedName("old_password")
    public String oldPwd;
    @SerializedName("new_password")
    public String newPwd;
}
