package com.talmevex.adsdk.inner.config;

import com.talmevex.adsdk.inner.campaign.Campaign2;

/**
 * The display settings an ad's end card is shown with.
 */
public final class AdConfig {
    public final Campaign2.AdStyle style;

    /**
     * The style is kept as given; null is not rejected here.
     */
    public AdConfig(Campaign2.AdStyle style) {
        this.style = style;
    }
}
