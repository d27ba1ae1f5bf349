// Stand-in for the youth Banner library's Banner view, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of images one at a time. {@link #start()} makes one ImageView per image through
 * the {@link ImageLoader}; only the current one is visible, and every {@code delayTime} ms the
 * next one is shown (wrapping round). Cycling pauses while the view is detached from its window.
 */
public class Banner extends FrameLayout {

    private static final long TRANSITION_MS = 300;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ImageView> mPages = new ArrayList<>();
    private final List<Object> mImages = new ArrayList<>();
    private ImageLoader mImageLoader;
    private Transformer mTransformer;
    private int mDelayTime = 2000;
    private int mCurrent;
    private boolean mStarted;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            if (mPages.size() > 1) {
                showPage((mCurrent + 1) % mPages.size());
                mHandler.postDelayed(this, mDelayTime);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        mImages.clear();
        if (images != null) {
            mImages.addAll(images);
        }
        return this;
    }

    public Banner setBannerAnimation(Transformer transformer) {
        mTransformer = transformer;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        mDelayTime = delayTime;
        return this;
    }

    /**
     * Kept for the app's call. This stand-in draws no page indicator, so the value has no
     * visible effect.
     */
    public Banner setIndicatorGravity(int gravity) {
        return this;
    }

    /** Builds the pages from the images set so far, shows the first and begins cycling. */
    public Banner start() {
        mHandler.removeCallbacks(mAdvance);
        removeAllViews();
        mPages.clear();
        mCurrent = 0;
        if (mImageLoader != null) {
            Context context = getContext();
            for (Object image : mImages) {
                ImageView page = mImageLoader.createImageView(context);
                mImageLoader.displayImage(context, image, page);
                page.setVisibility(mPages.isEmpty() ? View.VISIBLE : View.GONE);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mPages.add(page);
            }
        }
        mStarted = true;
        scheduleAdvance();
        return this;
    }

    /** Index of the image currently shown (0 before start or when there are no images). */
    public int getCurrentItem() {
        return mCurrent;
    }

    private void scheduleAdvance() {
        mHandler.removeCallbacks(mAdvance);
        if (mStarted && mPages.size() > 1 && isAttachedToWindow()) {
            mHandler.postDelayed(mAdvance, mDelayTime);
        }
    }

    private void showPage(int index) {
        if (index == mCurrent) {
            return;
        }
        final View out = mPages.get(mCurrent);
        View in = mPages.get(index);
        mCurrent = index;
        in.setVisibility(View.VISIBLE);
        if (mTransformer == Transformer.Accordion && getWidth() > 0) {
            in.bringToFront();
            out.setPivotX(0f);
            in.setPivotX(getWidth());
            in.setScaleX(0f);
            in.animate().scaleX(1f).setDuration(TRANSITION_MS).start();
            out.animate().scaleX(0f).setDuration(TRANSITION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    out.setVisibility(View.GONE);
                    out.setScaleX(1f);
                }
            }).start();
        } else {
            out.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mAdvance);
        super.onDetachedFromWindow();
    }
}
