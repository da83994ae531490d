package com.velvovik.adapters

import com.velvovik.adapters.yango.YandexAppOpenLoader
import com.velvovik.adapters.yango.YandexBidderTokenListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.yandex.mobile.ads.common.MobileAds

/**
 * Yandex (Yango) Ads: app open ads, loaded on the UI thread, and the bidder token of each format.
 */
@Suppress("unused")
class YangoAdsAdapter : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        MobileAds.initialize(request.context) { request.onSuccess() }
    }

    override fun isInitialized() = MobileAds.isInitialized()

    override fun getSDKVersion(): String = MobileAds.getLibraryVersion()

    override fun getAdapterVersion() = "7.8.0.0"

    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32 or 64

    override fun collectSignals(request: MediationAdSignalRequest) {
        YandexBidderTokenListener(request).requestBidderToken()
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = YandexAppOpenLoader()
}
