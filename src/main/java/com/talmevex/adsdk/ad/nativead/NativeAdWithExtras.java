package com.talmevex.adsdk.ad.nativead;

import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.data.model.AdPayload;

/**
 * A native ad that brought extra creatives for its end card, and the settings to show them with.
 */
public class NativeAdWithExtras extends NativeAdImpl {
    public AdConfig extras;
    public AdConfig adConfig;
    public boolean takeoverEnabled;
    private final AdPayload payload = new AdPayload();

    public NativeAdWithExtras(LoadParams params) {
        super(params);
        this.extras = new AdConfig(getCampaign().adStyle);
        // adConfig starts as the same object as extras, so a change made through either shows in
        // both until one of them is reassigned.
        this.adConfig = extras;
    }

    /**
     * Returns the same object as getPayload.
     */
    public AdPayload getExtrasData() {
        return payload;
    }

    public AdPayload getPayload() {
        return payload;
    }
}
