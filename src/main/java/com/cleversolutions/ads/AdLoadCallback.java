package com.cleversolutions.ads;

/** Load events of the manager's interstitial and rewarded ads. */
public interface AdLoadCallback {
    void onAdLoaded(AdType type);

    void onAdFailedToLoad(AdType type, String error);
}
