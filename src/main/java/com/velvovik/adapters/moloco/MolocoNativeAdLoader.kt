/*
 * Loads a Moloco native ad from a bid response and turns it into MolocoNativeAdContent for the
 * native request. invoke stores the created ad and starts the load. The first load callback
 * answers the request and clears it, so any later callbacks are ignored.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd

internal class MolocoNativeAdLoader(
    request: MediationNativeAdRequest,
    private val bidResponse: String
) : MediationAdLoader,
    AdLoad.Listener,
    ((NativeAd?, MolocoAdError.AdCreateError?) -> Unit) {

    private var adRequest: MediationNativeAdRequest? = request
    private var nativeAd: NativeAd? = null

    override fun invoke(ad: NativeAd?, error: MolocoAdError.AdCreateError?) {
        if (ad == null) {
            adRequest?.onFailure(error.createErrorToAdError())
            adRequest = null
            return
        }
        nativeAd = ad
        ad.load(bidResponse, this)
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        // The request is cleared before any checks, so it is answered only once whichever branch
        // follows.
        val request = adRequest ?: return
        adRequest = null
        val ad = nativeAd
        if (ad == null) {
            request.onFailure(AdError(0, "Moloco native ad is null"))
            return
        }
        val assets = ad.assets
        if (assets == null) {
            request.onFailure(AdError(10, "Moloco native assets are null"))
            return
        }
        // Success requires both the stored ad and its assets, and the creative id is set on the
        // content before it is reported.
        MolocoNativeAdContent(ad, assets).apply {
            setCreativeId(molocoAd.creativeId)
            request.onSuccess(this)
        }
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        adRequest?.onFailure(molocoAdError.toAdError())
        adRequest = null
    }
}
