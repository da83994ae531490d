/*
 * Starts a Bigo interstitial load for a screen ad request as soon as the loader is constructed. It
 * supplies the base loader with the interstitial wrapper and the screen-ad success path.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

internal class BigoInterstitialLoader(request: MediationScreenAdRequest) : BigoAdLoader<Ad, MediationAd>(request) {

    init {
        val adRequestBuilder = InterstitialAdRequest.Builder().withSlotId(request.unitId)
        // A non-empty bid response from the request is passed to Bigo as the bid; otherwise the
        // slot loads without one.
        if (!request.bidResponse.isNullOrEmpty()) {
            adRequestBuilder.withBid(request.bidResponse)
        }
        // This loader is the load listener, so the result arrives in onAdLoaded or onError of the
        // base class.
        InterstitialAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(request.extJson)
            .build()
            .loadAd(adRequestBuilder.build())
    }

    fun createAd(ad: InterstitialAd): BigoInterstitialAd = BigoInterstitialAd(ad)

    override fun createMediationAd(ad: Ad): MediationAd {
        // Throws ClassCastException if the loaded ad is not an InterstitialAd.
        return createAd(ad as InterstitialAd)
    }

    fun notifySuccess(request: MediationAdUnitRequest, ad: BigoInterstitialAd) {
        request.forScreenAd().onSuccess(ad)
    }

    override fun notifySuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        notifySuccess(request, ad as BigoInterstitialAd)
    }
}
