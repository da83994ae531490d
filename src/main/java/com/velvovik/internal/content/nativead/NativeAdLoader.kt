/*
 * Loads native ads through the shared content loader, with video muted unless changed. Each loaded
 * ad is wrapped with the content callback, impression data and AdChoices placement, and success or
 * failure is reported to the NativeAdContentCallback. reportError retries while pendingRequests
 * stays positive and otherwise hands the failure to the request.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.AdImpression
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

internal class NativeAdLoader(
    context: Context?,
    casId: String,
    val contentCallback: NativeAdContentCallback
) : AdContentLoader(
    context,
    AdRequestBase(AdFormat.NATIVE, casId).apply {
        setVideoMuted(true)
    }
) {
    override fun onLoadFailed(error: AdError) {
        contentCallback.onNativeAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: MediationAd) {
        // This is an unchecked cast; anything other than MediationNativeAdContent throws
        // ClassCastException here.
        val nativeContent = ad as MediationNativeAdContent
        val impression = AdImpression(ad, request, 0)
        val wrapper = NativeAdContentWrapper(nativeContent, contentCallback, impression, request.adChoicesPlacement)
        // The listener is copied when the ad loads, so it must be set before then to reach this
        // ad.
        wrapper.onImpressionListener = impressionListener
        contentCallback.onNativeAdLoaded(wrapper, wrapper.impression)
    }

    var pendingRequests = 0

    override fun reportError(error: AdError?) {
        // An error clears the queue and fails at once; a null error uses up one pending request.
        // For example, with 2 pending and a null error, 1 remains, so loaded and loadMode are
        // reset and postLoad runs again. At 1 pending, the count drops to 0 and the failure is
        // passed on.
        if (error != null) pendingRequests = 0 else pendingRequests--
        if (pendingRequests > 0) {
            debug(this, "Requests left in the queue: $pendingRequests", 3)
            loaded = false
            loadMode = 0
            postLoad()
            return
        }
        request.notifyFormatFailure(this, error)
    }

    var impressionListener: OnAdImpressionListener? = null
}
