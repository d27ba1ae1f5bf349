/*
 * Carries the shortcut ID returned after adding a shortcut, read from "shortcut_id".
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class addShortcutResponse {
    @SerializedName("shortcut_id")
    public int shortID;
}
