package com.velvovik.adapters

import com.velvovik.adapters.inmobi.InMobiAdHelper
import com.velvovik.adapters.inmobi.InMobiBannerLoader
import com.velvovik.adapters.inmobi.InMobiInterstitialLoader
import com.velvovik.adapters.inmobi.InMobiNativeLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.inmobi.sdk.InMobiSdk

/**
 * InMobi: banner, interstitial, rewarded and native for numeric placement ids, from a bid
 * payload, a client bid (preload) or its own fill.
 */
@Suppress("unused")
class InMobiAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        InMobiSdk.init(request.context, request.appID, null) { error ->
            if (error == null) request.onSuccess() else request.onFailure(AdError(10, error.message))
        }
    }

    override fun isInitialized() = InMobiSdk.isSDKInitialized()

    override fun getSDKVersion(): String = InMobiSdk.getVersion()

    override fun getAdapterVersion() = "10.8.0.0"

    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32 or BIDDING_CLIENT

    override fun collectSignals(request: MediationAdSignalRequest) {
        val token = InMobiSdk.getToken(InMobiAdHelper.buildSignalParams(request), null)
        if (token == null) request.onFailure(AdError.NOT_INITIALIZED) else request.onSuccess(token)
    }

    /** The unit id as InMobi's numeric placement id, or null after failing the request. */
    private fun MediationAdUnitRequest.placementId(): Long? = unitId.toLongOrNull() ?: run {
        onFailure(AdError(10, "Invalid placement id: $unitId"))
        null
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? =
        request.placementId()?.let { InMobiBannerLoader(request, it) }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? =
        request.placementId()?.let { InMobiInterstitialLoader(request, it) }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? =
        request.placementId()?.let { InMobiInterstitialLoader(request, it) }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? =
        request.placementId()?.let { InMobiNativeLoader(request, it) }
}
