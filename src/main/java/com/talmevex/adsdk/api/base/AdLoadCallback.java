package com.talmevex.adsdk.api.base;

/**
 * Result of one loadAd call, delivered on the main thread.
 */
public interface AdLoadCallback<T extends Ad> {
    void onAdLoaded(T ad);

    /**
     * A failed load reports here with an AdError code and message.
     */
    void onError(AdError error);
}
