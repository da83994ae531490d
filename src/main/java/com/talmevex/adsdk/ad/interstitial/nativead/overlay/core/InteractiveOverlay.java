/*
 * Declares the two callbacks an end card reports through: a click with its point and landing page,
 * and a video's start, completion, failure and skip.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay.core;

import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.inner.landing.LandingPage;

/**
 * Content that can be clicked or played.
 */
public interface InteractiveOverlay {
    interface ClickHandler {
        void onClick(PointPair point, LandingPage landingPage);
    }

    interface VideoListener {
        void onVideoStart();

        void onVideoComplete();

        void onFail();

        void onSkip();
    }
}
