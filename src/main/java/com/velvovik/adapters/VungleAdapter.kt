package com.velvovik.adapters

import com.velvovik.adapters.vungle.VungleBiddingSignal
import com.velvovik.adapters.vungle.VungleNativeAdLoader
import com.velvovik.adapters.vungle.toAdError
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.vungle.ads.VungleAds

/**
 * Liftoff (Vungle): native ads, loaded from a bid when one is given, and its bidding token.
 */
@Suppress("unused")
class VungleAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        VungleAds.init(request.context, request.appID) { error ->
            if (error == null) request.onSuccess() else request.onFailure(error.toAdError())
        }
    }

    override fun isInitialized() = VungleAds.isInitialized()

    override fun getSDKVersion(): String = VungleAds.getSdkVersion()

    override fun getAdapterVersion() = "7.4.0.0"

    override fun supportBidding() = 8 or BIDDING_NATIVE or BIDDING_CLIENT

    override fun collectSignals(request: MediationAdSignalRequest) {
        VungleBiddingSignal(request).requestBiddingToken()
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = VungleNativeAdLoader(request)
}
