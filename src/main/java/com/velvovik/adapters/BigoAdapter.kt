/*
 * Connects the mediation core to the Bigo SDK. initAds starts the SDK and maps its callback to the
 * request's success or failure. The bidding flags announce client-side bidding, and collectSignals
 * returns no token. Each loadAd hands its request to a format-specific loader, with app open
 * served by the splash loader.
 */
package com.velvovik.adapters

import com.velvovik.adapters.bigo.BigoBannerAdLoader
import com.velvovik.adapters.bigo.BigoInterstitialLoader
import com.velvovik.adapters.bigo.BigoNativeLoader
import com.velvovik.adapters.bigo.BigoRewardedAdLoader
import com.velvovik.adapters.bigo.BigoSplashAdLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import sg.bigo.ads.BigoAdSdk

/**
 * Bigo: banner, interstitial, rewarded, native and splash (app open), by waterfall or client
 * bidding.
 */
@Suppress("unused")
class BigoAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        // A null error means the SDK started; any other error fails the request with code 10 and
        // the SDK's error.
        BigoAdSdk.initialize(request.context, request.appID) { error ->
            if (error == null) request.onSuccess() else request.onFailure(AdError(10, error))
        }
    }

    /**
     * Reads the SDK's own state, so it stays true however the SDK was initialised.
     */
    override fun isInitialized() = BigoAdSdk.isInitialized()

    override fun getSDKVersion(): String = BigoAdSdk.getSDKVersionName()

    override fun getAdapterVersion() = "6.1.0.0"

    // Banner, interstitial, rewarded, native, MREC, inline and app open, bid on the client.
    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32 or 64 or BIDDING_CLIENT

    // Bigo's bidder takes no token: code 0 lets the core bid with an empty signal (empty_signals).
    override fun collectSignals(request: MediationAdSignalRequest) = request.onFailure(AdError(0, "No bidder token"))

    /**
     * Each loader gets the request as it is; loading and the result callbacks are left to it.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = BigoBannerAdLoader(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = BigoInterstitialLoader(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = BigoRewardedAdLoader(request)

    /**
     * App open requests are served by the SDK's splash format.
     */
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = BigoSplashAdLoader(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = BigoNativeLoader(request)
}
