/*
 * Sets a view's height so it keeps a given width-to-height ratio against the current screen width
 * in pixels. The three overloads differ only in the layout params type they accept; each one reads
 * the display metrics from the activity, sets the height on the params and reapplies them to the
 * view, leaving the width untouched.
 */
package cn.gartaro.light.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ScaleUtil {


    public static   void ScaleUtil(View mView, Activity mActivity, LinearLayout.LayoutParams mLP, int orgWith, int orgHeight){


        DisplayMetrics dm = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example: a 1080 px wide screen with orgWith 750 and orgHeight 300 gives 1080*300/750 =
        // 432 px. Integer division truncates, and an orgWith of 0 throws ArithmeticException.
        int Width = dm. widthPixels; //实际宽px

        //用标量根据屏幕大小设置尺寸
        mLP.height = Width*orgHeight/orgWith;
        // The params must be set again on the view for the new height to take effect.
        mView.setLayoutParams(mLP);
    }

    public static   void ScaleUtil(View mView, Activity mActivity, RelativeLayout.LayoutParams mRT, int orgWith, int orgHeight) {


        DisplayMetrics dm = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int Width = dm. widthPixels; //实际宽px

        //用标量根据屏幕大小设置尺寸
        mRT.height = Width*orgHeight/orgWith;
        mView.setLayoutParams(mRT);
    }
    public static   void ScaleUtil(View mView, Activity mActivity, FrameLayout.LayoutParams mLP, int orgWith, int orgHeight){


        DisplayMetrics dm = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int Width = dm. widthPixels; //实际宽px

        //用标量根据屏幕大小设置尺寸
        mLP.height = Width*orgHeight/orgWith;
        mView.setLayoutParams(mLP);
    }

}
