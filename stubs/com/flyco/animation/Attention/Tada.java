// Stand-in for the FlycoAnimation library's Attention.Tada, made for this app (cn.gartaro.light).
// Written from the app's own calls only; it is not the library's code.
package com.flyco.animation.Attention;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** A short attention wobble: the view shrinks a little, then grows while rocking side to side. */
public class Tada {

    private static final long DURATION_MS = 1000;

    private AnimatorSet mRunning;

    public Tada() {
    }

    /** Plays the wobble on {@code view}, replacing any wobble still running. */
    public void playOn(View view) {
        cancel();
        float[] scale = {1f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1f};
        float[] rotation = {0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 3f, 0f};
        Animator sx = ObjectAnimator.ofFloat(view, View.SCALE_X, scale);
        Animator sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, scale);
        Animator rot = ObjectAnimator.ofFloat(view, View.ROTATION, rotation);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy, rot);
        set.setDuration(DURATION_MS);
        mRunning = set;
        set.start();
    }

    /** Stops a running wobble, leaving the view at its resting scale and rotation. */
    public void cancel() {
        if (mRunning != null) {
            mRunning.end();
            mRunning = null;
        }
    }
}
