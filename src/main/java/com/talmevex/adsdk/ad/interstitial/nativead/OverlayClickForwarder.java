/*
 * Click handler for the interactive overlay that passes each click's point pair and landing page
 * on to the owner's native ad.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.InteractiveOverlay;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.inner.landing.LandingPage;

final class OverlayClickForwarder implements InteractiveOverlay.ClickHandler {
    final InterstitialVideoView owner;

    OverlayClickForwarder(InterstitialVideoView owner) {
        this.owner = owner;
    }

    /**
     * The 185 and 2 arguments are fixed for every click, so only the point pair and landing page
     * vary between calls.
     */
    @Override
    public final void onClick(PointPair pointPair, LandingPage landingPage) {
        ((InterstitialAdWrapper) owner.ad2).nativeAd.handleClick(pointPair, 185, 2, landingPage);
    }
}
