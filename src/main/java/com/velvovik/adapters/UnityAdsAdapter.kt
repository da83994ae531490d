package com.velvovik.adapters

import com.velvovik.adapters.unity.UnityAdLoader
import com.velvovik.adapters.unity.UnityBannerAd
import com.velvovik.adapters.unity.UnityTokenListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.unity3d.ads.BannerAd
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.UnityAds

/**
 * Unity Ads: banner, interstitial and rewarded, loaded from a bid token when one is given.
 */
@Suppress("unused")
class UnityAdsAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        UnityAds.initialize(request.context, request.appID) { error ->
            if (error == null) request.onSuccess() else request.onFailure(AdError(10, error))
        }
    }

    override fun isInitialized() = UnityAds.isInitialized()

    override fun getSDKVersion(): String = UnityAds.getVersion()

    override fun getAdapterVersion() = "4.12.0.0"

    override fun supportBidding() = 1 or 2 or 4 or 16

    override fun collectSignals(request: MediationAdSignalRequest) {
        UnityAds.getToken(UnityTokenListener(request))
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        UnityBannerAd(request).also { BannerAd.load(request.context, request.unitId, request.bidResponse, it, it) }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        UnityAdLoader(request).also { InterstitialAd.load(request.unitId, request.bidResponse, it) }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        UnityAdLoader(request).also { RewardedAd.load(request.unitId, request.bidResponse, it) }
}
