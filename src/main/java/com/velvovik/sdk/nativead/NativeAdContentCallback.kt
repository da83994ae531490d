package com.velvovik.sdk.nativead

import com.velvovik.sdk.AdContentInfo
import com.cleversolutions.ads.AdError

/** Told the result of a native ad load and the events of the loaded ad. */
interface NativeAdContentCallback {
    fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo)

    fun onNativeAdFailedToLoad(error: AdError)

    /**
     * Clicks and show failures have empty defaults; only the load results must be handled.
     */
    fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {}

    fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}
}
