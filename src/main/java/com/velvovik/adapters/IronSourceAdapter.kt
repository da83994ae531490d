package com.velvovik.adapters

import com.velvovik.adapters.ironsource.IronSourceBannerAd
import com.velvovik.adapters.ironsource.InterstitialAdapter
import com.velvovik.adapters.ironsource.RewardedAdapter
import com.velvovik.adapters.ironsource.demand.IronSourceDemandAdManager
import com.velvovik.adapters.ironsource.demand.IronSourceInterstitialAd
import com.velvovik.adapters.ironsource.demand.IronSourceRewardedAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest

/**
 * IronSource: LevelPlay ad units (banner, interstitial, rewarded), demand-only instances (an id of
 * digits only) and bidding ads (a request with a bid response).
 */
@Suppress("unused")
class IronSourceAdapter : MediationAdapterBase() {

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? =
        IronSourceBannerAd(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bid = request.bidResponse
        return when {
            bid != null -> IronSourceInterstitialAd(request, bid)
            request.isDemandOnly() -> IronSourceDemandAdManager.loadAd(request)
            else -> InterstitialAdapter(request)
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bid = request.bidResponse
        return when {
            bid != null -> IronSourceRewardedAd(request, bid)
            request.isDemandOnly() -> IronSourceDemandAdManager.loadAd(request)
            else -> RewardedAdapter(request)
        }
    }

    private fun MediationScreenAdRequest.isDemandOnly(): Boolean =
        unitId.isNotEmpty() && unitId.all { it.isDigit() }

    override fun getSDKVersion(): String = "8.8.0"

    override fun getAdapterVersion(): String = "9.6.0.1"
}
