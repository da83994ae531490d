/*
 * Static helpers that start short animations on a view. There is a 200 ms fade-in, a 200 ms
 * fade-out that hides the view once it ends, and a 300 ms fade combined with a scale-up from the
 * centre. Each call builds a new animation and starts it on the given view, replacing whatever
 * that view was running. Both plain fades use fill-after, so their last frame stays drawn after
 * the run.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.talmevex.adsdk.base.common.utils.InterpolatorUtils;

public final class NativeAnimations {
    /**
     * Visibility is not changed here, so callers make the view visible first, as showEndPage does.
     */
    public static void fadeIn(View view) {
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        alpha.setDuration(200L);
        alpha.setInterpolator(InterpolatorUtils.getInterpolator(2));
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    public static void fadeOut(View view) {
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(200L);
        alpha.setInterpolator(InterpolatorUtils.getInterpolator(1));
        alpha.setFillAfter(true);
        // When the run ends, the view becomes GONE and its own alpha is set to 0, so it stays
        // hidden and takes no layout space even after the animation is cleared.
        alpha.setAnimationListener(new InterpolatorUtils.AnimationEndListener() {
            @Override
            public final void onAnimationEnd(final Animation animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(0.0F);
            }
        });
        view.startAnimation(alpha);
    }

    public static void scaleFadeIn(View view) {
        // The true argument makes the set share one interpolator across its children.
        AnimationSet set = new AnimationSet(true);
        Interpolator interpolator = InterpolatorUtils.getInterpolator(2);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(300L);
        alphaAnimation.setInterpolator(interpolator);
        set.addAnimation(alphaAnimation);
        // Scales from 10% to full size on both axes, pivoting on the view's centre (0.5 of its own
        // width and height).
        ScaleAnimation scaleAnim = new ScaleAnimation(0.1F, 1.0F, 0.1F, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnim.setDuration(300L);
        alphaAnimation.setInterpolator(interpolator);
        set.addAnimation(scaleAnim);
        // The set has no fill-after, so once the 300 ms run ends the view is drawn with its own
        // properties again.
        view.startAnimation(set);
    }
}
