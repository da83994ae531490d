package com.velvovik.adapters

import com.velvovik.adapters.mintegral.MintegralBannerAd
import com.velvovik.adapters.mintegral.MintegralNativeLoader
import com.velvovik.adapters.mintegral.MintegralSplashAd
import com.velvovik.adapters.mintegral.bidding.MintegralBidAd
import com.velvovik.adapters.mintegral.bidding.MintegralBiddingInterstitial
import com.velvovik.adapters.mintegral.bidding.MintegralBiddingRewardVideo
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.waterfall.MintegralInterstitial
import com.velvovik.adapters.mintegral.waterfall.MintegralRewardVideo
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
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import com.mbridge.msdk.out.MBridgeSDKFactory

/**
 * Mintegral: banner, interstitial and rewarded (waterfall or from a bid token), native and
 * splash; a client bid request gets a BidManager bid first.
 */
@Suppress("unused")
class MintegralAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        MBridgeSDKFactory.init(request.context, request.appID, request.getStrParameter("AppKey"),
            object : MBridgeSDKFactory.SDKInitStatusListener {
                override fun onInitSuccess() = request.onSuccess()
                override fun onInitFail(error: String?) = request.onFailure(AdError(10, error))
            })
    }

    override fun isInitialized() = MBridgeSDKFactory.isInitialized()

    override fun getSDKVersion(): String = MBridgeSDKFactory.getSdkVersion()

    override fun getAdapterVersion() = "16.8.61.0"

    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32 or 64 or BIDDING_CLIENT

    override fun collectSignals(request: MediationAdSignalRequest) {
        val token = BidManager.getBuyerUid(request.context)
        if (token == null) request.onFailure(AdError.NOT_INITIALIZED) else request.onSuccess(token)
    }

    // A client bid request is answered by a bid; its content loads through the format's loader.
    private fun bid(request: MediationAdUnitRequest): MediationAdLoader? {
        if (request !is MediationAdBidRequest) return null
        val placementId = request.getPlacementId().orEmpty()
        return MintegralBidAd(request, CommonBidRequestParams(placementId, request.unitId), placementId)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        bid(request) ?: MintegralBannerAd(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = bid(request)
        ?: if (request.bidResponse != null) MintegralBiddingInterstitial(request) else MintegralInterstitial(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = bid(request)
        ?: if (request.bidResponse != null) MintegralBiddingRewardVideo(request) else MintegralRewardVideo(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = bid(request) ?: MintegralSplashAd(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader =
        bid(request) ?: MintegralNativeLoader(request).also { CASHandler.main(it) }
}
