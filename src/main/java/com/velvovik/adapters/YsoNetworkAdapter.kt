/*
 * Connects the mediation core to the YsoNetwork SDK, loading ads only from bid responses. initAds
 * starts the SDK and then runs YsoNetworkInitializer, and any throwable from either step is
 * reported to the init request. Signals are read from the SDK at once. Each loadAd rejects
 * requests without a bid, then passes a new format loader to the SDK as its listener and returns
 * it.
 */
package com.velvovik.adapters

import com.velvovik.adapters.ysonetwork.YsoNetworkBannerAdLoader
import com.velvovik.adapters.ysonetwork.YsoNetworkFullScreenAdLoader
import com.velvovik.adapters.ysonetwork.YsoNetworkInitializer
import com.velvovik.adapters.ysonetwork.YsoNetworkRewardedAdLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YsoNetwork
import com.ysocorp.ysonetwork.webview.YNWebViewActivity

@Suppress("unused")
class YsoNetworkAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        // Any Throwable from either step becomes failure code 0 with the throwable's text,
        // including one from the initializer after initialize returned.
        try {
            YsoNetwork.initialize(request.context)
            YsoNetworkInitializer(request).run()
        } catch (e: Throwable) {
            request.onFailure(AdError(0, e.toString()))
        }
    }

    override fun isInitialized(): Boolean {
        return YsoNetwork.isInitialized()
    }

    private fun MediationAdUnitRequest.requireBidResponse(): Boolean {
        // The || short-circuits: with a bid it returns true with no side effect; without one it
        // reports error 0 and returns false, so loadAd returns null.
        return bidResponse != null || let {
            it.onFailure(AdError(0, "Supported requests with Bid response only"))
            false
        }
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // A null signal is still reported through onSuccess, as an empty string, not as a failure.
        val signal = YsoNetwork.getSignal()
        request.onSuccess(signal.orEmpty())
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        if (!request.requireBidResponse()) return null
        // The new loader is the apply receiver, so it is both the SDK callback and the returned
        // loader; bidResponse was checked for null just above.
        return YsoNetworkBannerAdLoader(request).apply {
            YsoNetwork.bannerLoad(placementId, request.bidResponse, this)
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        if (!request.requireBidResponse()) return null
        return YsoNetworkFullScreenAdLoader(request).apply {
            // Interstitial uses YsoNetworkFullScreenAdLoader, while rewarded has its own loader
            // type.
            YsoNetwork.interstitialLoad(placementId, request.bidResponse, this)
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        if (!request.requireBidResponse()) return null
        return YsoNetworkRewardedAdLoader(request).apply {
            YsoNetwork.rewardedLoad(placementId, request.bidResponse, this)
        }
    }

    override fun getSDKVersion(): String {
        return YsoNetwork.getSdkVersion()
    }

    override fun getActivityClass(): Class<*> {
        return YNWebViewActivity::class.java
    }

    override fun getAdapterVersion(): String {
        return "1.3.9.0"
    }

    override fun supportBidding(): Int {
        return 9255
    }
}
