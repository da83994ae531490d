package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/** Events of a full screen ad (CASRewarded, CASAppOpen); each has an empty default. */
abstract class ScreenAdContentCallback {
    open fun onAdLoaded(info: AdContentInfo) {}
    /**
     * Failure events carry the format and error rather than AdContentInfo. Override only the
     * events needed.
     */
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}
    open fun onAdShowed(info: AdContentInfo) {}
    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}
    open fun onAdClicked(info: AdContentInfo) {}
    open fun onAdDismissed(info: AdContentInfo) {}
}
