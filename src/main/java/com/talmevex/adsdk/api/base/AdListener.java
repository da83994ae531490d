package com.talmevex.adsdk.api.base;

/**
 * Show-time callbacks of an ad.
 */
public interface AdListener {
    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    /**
     * AdError codes 800 to 803 describe failures at show time.
     */
    void onAdError(AdError error);

    void onAdDisplayed();
}
