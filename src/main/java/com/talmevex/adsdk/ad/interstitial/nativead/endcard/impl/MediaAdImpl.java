package com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.BaseOverlay;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.InteractiveOverlay;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;

/**
 * A video end card whose clicks go to the screen's click handler.
 */
public abstract class MediaAdImpl extends BaseOverlay {
    /**
     * Set by the owner after construction. While it is null, the subclass's clicks are dropped.
     */
    public InteractiveOverlay.ClickHandler closeCallback;

    protected MediaAdImpl(Ad ad, Campaign2 campaign) {
        super(ad, campaign);
    }
}
