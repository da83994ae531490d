package com.velvovik.adapters

import com.velvovik.adapters.google.GoogleAppOpenLoader
import com.velvovik.adapters.google.GoogleBannerLoader
import com.velvovik.adapters.google.GoogleInterstitialLoader
import com.velvovik.adapters.google.GoogleNativeLoader
import com.velvovik.adapters.google.GoogleRewardedLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * Google Mobile Ads (AdMob, and Ad Manager for unit ids starting with '/'): banner, interstitial,
 * rewarded, app open and native. Units labelled "Core" also let Google's mediation load a CAS ad through
 * the CASBridge adapter.
 */
@Suppress("unused")
class AdMobAdapter : MediationAdapterBase() {

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = GoogleBannerLoader(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = GoogleInterstitialLoader(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = GoogleRewardedLoader(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = GoogleAppOpenLoader(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = GoogleNativeLoader(request)

    override fun getSDKVersion(): String = "24.0.0"

    override fun getAdapterVersion(): String = "25.5.0.0"
}
