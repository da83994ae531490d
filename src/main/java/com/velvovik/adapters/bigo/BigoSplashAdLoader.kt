/*
 * Starts a Bigo splash load from its init block, with this loader as the load listener. Besides
 * the unit id, optional bid and ext payload, it passes the app logo resource and the app name to
 * be shown on the splash. Loaded ads are wrapped as BigoSplashAd and delivered through the screen
 * ad request.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import sg.bigo.ads.api.SplashAd
import sg.bigo.ads.api.SplashAdLoader
import sg.bigo.ads.api.SplashAdRequest

class BigoSplashAdLoader(
    request: MediationScreenAdRequest
) : BigoAdLoader<SplashAd, BigoSplashAd>(request) {

    init {
        val requestBuilder = SplashAdRequest.Builder()
            .withSlotId(request.unitId)
            .withAppLogo(request.context.applicationInfo.logo)
            .withAppName(request.targeting.appName)
        // The bid is attached only for a non-null, non-empty bid response.
        if (!request.bidResponse.isNullOrEmpty()) {
            requestBuilder.withBid(request.bidResponse)
        }
        SplashAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(request.extJson)
            .build()
            .loadAd(requestBuilder.build())
    }

    override fun createMediationAd(ad: SplashAd): BigoSplashAd {
        return BigoSplashAd(ad)
    }

    override fun notifySuccess(request: MediationAdUnitRequest, ad: BigoSplashAd) {
        request.forScreenAd().onSuccess(ad)
    }
}
