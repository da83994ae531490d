package com.talmevex.adsdk.ad.interstitial.nativead.controller.impl;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdController;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;

/**
 * An end-card controller of layout style 2; the screen places its close button by it.
 */
public final class StyleTwoController extends NativeAdController {
    /**
     * Adds nothing to NativeAdController. Only the type differs, and the screen checks it to place
     * the close button.
     */
    public StyleTwoController(boolean isRewarded, Ad ad, Campaign2 campaign, AdConfig config, AdPayload payload) {
        super(isRewarded, ad, campaign, config, payload);
    }
}
