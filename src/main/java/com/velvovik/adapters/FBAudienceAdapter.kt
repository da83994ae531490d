package com.velvovik.adapters

import com.velvovik.adapters.facebook.FacebookAdHelper
import com.velvovik.adapters.facebook.FacebookBannerAd
import com.velvovik.adapters.facebook.FacebookInterstitialAd
import com.velvovik.adapters.facebook.FacebookNativeAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.FullScreenAd
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd

/**
 * Audience Network: banner, interstitial, rewarded and native, loaded from a bid when one is
 * given.
 */
@Suppress("unused")
class FBAudienceAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        AudienceNetworkAds.initialize(request.context)
        request.onSuccess()
    }

    override fun isInitialized() = AudienceNetworkAds.isInitialized(initRequest.context)

    override fun getSDKVersion() = "6.18.0"

    override fun getAdapterVersion() = "6.18.0.0"

    override fun supportBidding() = 1 or 2 or 4 or 8 or 16

    override fun collectSignals(request: MediationAdSignalRequest) {
        val token = com.facebook.ads.BidderTokenProvider.getBidderToken(request.context)
        if (token == null) request.onFailure(AdError.NOT_INITIALIZED) else request.onSuccess(token)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        val size = when (request.adSizeId) {
            1 -> AdSize.BANNER_HEIGHT_90
            2 -> AdSize.RECTANGLE_HEIGHT_250
            else -> AdSize.BANNER_HEIGHT_50
        }
        return FacebookBannerAd(request, size)
    }

    private fun loadScreen(request: MediationScreenAdRequest, ad: FullScreenAd): MediationAdLoader {
        val loader = FacebookInterstitialAd(request, ad)
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(loader).withBid(request.bidResponse).build())
        return loader
    }

    override fun loadAd(request: MediationInterstitialAdRequest) =
        loadScreen(request, InterstitialAd(request.context, request.unitId).also { FacebookAdHelper.configure(it, request) })

    override fun loadAd(request: MediationRewardedAdRequest) =
        loadScreen(request, RewardedVideoAd(request.context, request.unitId).also { FacebookAdHelper.configure(it, request) })

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = FacebookNativeAd(request)
}
