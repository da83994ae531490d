/*
 * Maps an integer animation type to a new interpolator, with linear for any unknown type, and
 * gives a listener base class for code that only reacts when an animation ends.
 */
package com.talmevex.adsdk.base.common.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * The interpolators of the SDK's animations: 1 accelerate, 2 decelerate, 3 both, else linear.
 */
public final class InterpolatorUtils {
    private InterpolatorUtils() {
    }

    /**
     * Each call builds a fresh instance, and 0, negative or unknown types all get the linear one.
     */
    public static Interpolator getInterpolator(int type) {
        switch (type) {
            case 1:
                return new AccelerateInterpolator();
            case 2:
                return new DecelerateInterpolator();
            case 3:
                return new AccelerateDecelerateInterpolator();
            default:
                return new LinearInterpolator();
        }
    }

    /** Listens for the end of an animation only. */
    public abstract static class AnimationEndListener implements Animation.AnimationListener {
        /**
         * Start and repeat are left empty, so a subclass only has to implement onAnimationEnd,
         * which stays abstract.
         */
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
