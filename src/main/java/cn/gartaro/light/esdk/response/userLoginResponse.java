/*
 * Login result for a user: profile fields, role and type strings, expiry and last login times,
 * plus the access token.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class userLoginResponse {
    public int    id;
    @SerializedName("nickname")
    public String nickName;
    public String phone;
    public String email;
    public String role;
    @SerializedName("created_at")
    public String createdAt;
    public String avatar;
    public String  expire;
    @SerializedName("last_login")
    public String  lastLogin;
    @SerializedName("access_token")
    public String  accessToken;
    /**
     * isAdmin and isManager are ints, not booleans, so the JSON gives numbers here.
     */
    @SerializedName("is_admin")
    public int isAdmin;
    @SerializedName("is_manager")
    public int    isManager;
    /**
     * The key is "usertype", without an underscore.
     */
    @SerializedName("usertype")
    public String userType;
    @SerializedName("company_type")
    public String companyType;
    @SerializedName("username")
    public String userName;
}
