/*
 * Holds the avatar string returned after changing a user's avatar.
 */
package cn.gartaro.light.esdk.response;

public class changeUserAvatarResponse {
    public String avatar;
}
