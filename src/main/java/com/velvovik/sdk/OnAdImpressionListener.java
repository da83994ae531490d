package com.velvovik.sdk;

/** Told the impression of each shown ad, with its revenue. */
public interface OnAdImpressionListener {
    /**
     * info carries the ad's format, unit, price and source network.
     */
    void onAdImpression(AdContentInfo info);
}
