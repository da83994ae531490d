/*
 * Starts a native ad load as soon as the loader is constructed, setting the ad-choices position,
 * the mute state and the bid response from the request. The first load result is delivered only
 * once. The request and the ad are both cleared when a result arrives, so any later callbacks find
 * null and do nothing. On success, the ad's listener is switched to a new content object, which
 * then receives all further ad events.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.VungleError

internal class VungleNativeAdLoader(request: MediationNativeAdRequest) : MediationAdLoader,
    BaseAdListener {

    private var request: MediationNativeAdRequest? = request
    /**
     * Prefers the UI context when the request has one and falls back to the plain context
     * otherwise.
     */
    private var ad: NativeAd? = NativeAd(request.uiContext ?: request.context, request.unitId).apply {
        setAdListener(this@VungleNativeAdLoader)
        adOptionsPosition = request.adChoicesPlacement
        videoOptions.startMuted = request.isStartVideoMuted
        load(request.bidResponse)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        // Not used
    }

    override fun onAdEnd(baseAd: BaseAd) {
        // Not used
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        request?.onFailure(adError.toAdError())
        request = null
        ad = null
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
    }

    override fun onAdImpression(baseAd: BaseAd) {
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        val adRequest = request ?: return
        val nativeAd = ad ?: return
        request = null
        ad = null
        VungleNativeAdContent(nativeAd).also {
            it.creativeId = nativeAd.creativeId
            nativeAd.setAdListener(it)
            adRequest.onSuccess(it)
        }
    }

    override fun onAdStart(baseAd: BaseAd) {
    }
}
