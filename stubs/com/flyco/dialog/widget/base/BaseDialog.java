// Stand-in for the FlycoDialog library's BaseDialog, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.flyco.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.flyco.animation.Attention.Tada;

/**
 * A dialog whose content is the view returned by {@link #onCreateView()}. The window is
 * {@code widthScale} times the screen width wide and wraps its content's height.
 * {@link #setUiBeforShow()} runs each time just before the dialog becomes visible, and the
 * animation given to {@link #showAnim} is then played on the content view.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    protected Context mContext;

    private float mWidthScale = 1f;
    private Tada mShowAnim;
    private View mContentView;

    public BaseDialog(Context context) {
        super(context);
        mContext = context;
    }

    /** Builds the content view; called once, when the dialog is first created. */
    public abstract View onCreateView();

    /** Called every time just before the dialog is shown. */
    public abstract void setUiBeforShow();

    @SuppressWarnings("unchecked")
    public T widthScale(float widthScale) {
        mWidthScale = widthScale;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T showAnim(Tada showAnim) {
        mShowAnim = showAnim;
        return (T) this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContentView = onCreateView();
        int width = Math.round(mContext.getResources().getDisplayMetrics().widthPixels * mWidthScale);
        setContentView(mContentView,
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            // The content view draws its own background; the window only dims what is behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setUiBeforShow();
        final View content = mContentView;
        final Tada anim = mShowAnim;
        if (content != null && anim != null) {
            // Runs once the content is attached to the newly added window.
            content.post(new Runnable() {
                @Override
                public void run() {
                    anim.playOn(content);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mShowAnim != null) {
            mShowAnim.cancel();
        }
    }
}
