/*
 * Request body whose nickName field Gson sends as nick_name.
 */
package cn.gartaro.light.esdk.request;

import com.google.gson.annotations.SerializedName;

public class changeUserNickNameRequest {
    @SerializedName("nick_name")
    public String nickName;
}
