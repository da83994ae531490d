package com.cleversolutions.ads;

/** Load events of one ad. */
public interface LoadAdCallback {
    void onAdLoaded();

    /**
     * Failure gives an AdError, unlike AdLoadCallback, which gives text.
     */
    void onAdFailedToLoad(AdError error);
}
