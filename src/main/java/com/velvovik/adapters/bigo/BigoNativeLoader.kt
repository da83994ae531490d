/*
 * Starts a Bigo native load for a native request when constructed. Each loaded ad is wrapped in a
 * BigoNativeAdContent, which becomes the ad's interaction listener and is delivered through the
 * native-ad success path.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdLoader
import sg.bigo.ads.api.NativeAdRequest

internal class BigoNativeLoader(request: MediationNativeAdRequest) : BigoAdLoader<Ad, MediationAd>(request) {

    init {
        val adRequestBuilder = NativeAdRequest.Builder().withSlotId(request.unitId)
        // Only a non-empty bid response is forwarded as the Bigo bid.
        if (!request.bidResponse.isNullOrEmpty()) {
            adRequestBuilder.withBid(request.bidResponse)
        }
        NativeAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(request.extJson)
            .build()
            .loadAd(adRequestBuilder.build())
    }

    fun createAd(ad: NativeAd): BigoNativeAdContent {
        val content = BigoNativeAdContent(ad)
        // The interaction listener is set when the ad is wrapped; interstitials set theirs in
        // showScreen.
        ad.setAdInteractionListener(content)
        return content
    }

    override fun createMediationAd(ad: Ad): MediationAd {
        // Throws ClassCastException if the loaded ad is not a NativeAd.
        return createAd(ad as NativeAd)
    }

    fun notifySuccess(request: MediationAdUnitRequest, ad: BigoNativeAdContent) {
        request.forNativeAd().onSuccess(ad)
    }

    override fun notifySuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        notifySuccess(request, ad as BigoNativeAdContent)
    }
}
