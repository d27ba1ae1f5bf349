/*
 * Carries the light ID the server returns after adding a light node.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class addLightNodeResponse {
    @SerializedName("light_id")
    public int lightID;
}
