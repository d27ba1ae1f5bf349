/*
 * Saves, loads and wipes the user's profile in the private "userInfo" SharedPreferences file,
 * mapping each field of userLoginResponse to a string key of the same name. getUserInfo reads back
 * what setUserInfo wrote, and clearUserData removes every key.
 */
package cn.gartaro.light.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.gartaro.light.esdk.response.userLoginResponse;

public class SpUtil {

    public static userLoginResponse getUserInfo(Context context){

        SharedPreferences pref = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        userLoginResponse userInfo = new userLoginResponse();
        // A missing phone, accessToken or userName comes back as "-1", while nickName, email and
        // avatar default to "", so "-1" marks a value that was never saved.
        userInfo.phone =  pref.getString("phone", "-1");
        userInfo.accessToken =  pref.getString("accessToken", "-1");
        userInfo.userName =  pref.getString("userName", "-1");
        userInfo.nickName = pref.getString("nickName", "");
        userInfo.email = pref.getString("email", "");
        userInfo.avatar = pref.getString("avatar", "");
        return  userInfo;

    }
    public static void setUserInfo(Context context,userLoginResponse userInfo) {

        SharedPreferences.Editor editor =context.getSharedPreferences("userInfo",context.MODE_PRIVATE).edit();
        editor.putString("phone", userInfo.phone);
        editor.putString("accessToken", userInfo.accessToken);
        editor.putString("userName", userInfo.userName);
        editor.putString("email", userInfo.email);
        editor.putString("nickName", userInfo.nickName);
        editor.putString("avatar", userInfo.avatar);
        // commit writes synchronously, so a getUserInfo that follows sees the new values.
        editor.commit();
    }

    public static void clearUserData(Context context) {

        SharedPreferences.Editor editor =context.getSharedPreferences("userInfo",context.MODE_PRIVATE).edit();
        // After clearing, getUserInfo returns only the default values.
        editor.clear();
        editor.commit();
    }
}
