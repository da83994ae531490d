package com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl;

import com.talmevex.adsdk.ad.interstitial.nativead.overlay.core.BaseOverlay;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.monitor.MonitorCallback;

/**
 * A web end card whose finish and clicks go to the screen's monitor callback.
 */
public abstract class InterstitialAdImpl extends BaseOverlay {
    /**
     * Set by the owner after construction. While it is null, the finish and clicks go no further.
     */
    public MonitorCallback monitorCallback;

    protected InterstitialAdImpl(Ad ad, Campaign2 campaign) {
        super(ad, campaign);
    }
}
