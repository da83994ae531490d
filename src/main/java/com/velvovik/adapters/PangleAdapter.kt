package com.velvovik.adapters

import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.velvovik.adapters.pangle.PangleBidAd
import com.velvovik.adapters.pangle.PangleBidTokenCallback
import com.velvovik.adapters.pangle.PangleUtils
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError

/**
 * Pangle: every format by bidding; the loaded ad is the bid and is delivered when it wins.
 */
@Suppress("unused")
class PangleAdapter : MediationAdapterBase() {

    /** A Pangle bid whose load starts at once. */
    private class PangleBidLoader(request: MediationAdBidRequest, load: (PAGLoadListener) -> Unit) :
        PangleBidAd(request), MediationAdLoader {
        init {
            load(this)
        }
    }

    override fun initAds(request: MediationInitAdRequest) {
        PangleUtils.applyUserData(request)
        PAGSdk.init(request.context, request.appID) { error ->
            if (error == null) request.onSuccess() else request.onFailure(AdError(10, error))
        }
    }

    override fun isInitialized() = PAGSdk.isInitSuccess()

    override fun getSDKVersion(): String = PAGSdk.getSDKVersion()

    override fun getAdapterVersion() = "6.5.0.0"

    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32 or 64 or BIDDING_CLIENT

    override fun collectSignals(request: MediationAdSignalRequest) {
        PangleBidTokenCallback(request).requestBiddingToken()
    }

    private fun bid(request: MediationAdUnitRequest, load: (PAGLoadListener) -> Unit): MediationAdLoader? {
        if (request !is MediationAdBidRequest) {
            request.onFailure(AdError(10, "Pangle loads bids only"))
            return null
        }
        return PangleBidLoader(request, load)
    }

    override fun loadAd(request: MediationBannerAdRequest) =
        bid(request) { PAGBannerAd.loadAd(request.context, request.unitId, PangleUtils.toBannerSize(request), it) }

    override fun loadAd(request: MediationInterstitialAdRequest) =
        bid(request) { PAGInterstitialAd.loadAd(request.unitId, it) }

    override fun loadAd(request: MediationRewardedAdRequest) = bid(request) { PAGRewardedAd.loadAd(request.unitId, it) }

    override fun loadAd(request: MediationAppOpenAdRequest) = bid(request) { PAGAppOpenAd.loadAd(request.unitId, it) }

    override fun loadAd(request: MediationNativeAdRequest) = bid(request) { PAGNativeAd.loadAd(request.unitId, it) }
}
