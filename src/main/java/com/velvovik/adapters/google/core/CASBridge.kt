/*
 * Acts as a Google Mobile Ads mediation adapter in which every ad format's load call goes into one
 * private loadAd. That method looks up a MediationLoadBridge that RequestRegistry.registerRequest
 * stored earlier, then hands it the configuration and callback. The two are linked by the integer
 * under "cas_core_code" in the request's network extras. A load therefore succeeds only if
 * registerRequest ran for that request and the entry is still pending. Initialization reports
 * success at once, and the two version methods turn version strings into VersionInfo triples.
 */
package com.velvovik.adapters.google.core

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

internal class CASBridge : Adapter() {

    private fun loadAd(
        config: MediationAdConfiguration,
        callback: MediationAdLoadCallback<*, *>
    ) {
        // findRequest returns null when the extras lack the code or when bindResponse has already
        // removed the entry, so a late or unknown load takes the failure branch.
        val request = RequestRegistry.findRequest(config)
        if (request != null) {
            // The cast lets one path serve all five formats; generic type arguments are erased at
            // runtime, so the cast performs no check of its own.
            @Suppress("UNCHECKED_CAST")
            request.loadAd(config, callback as MediationAdLoadCallback<Any, MediationAdCallback>)
        } else {
            callback.onFailure(AdError(10, "Invalid load state", "com.velvovik"))
        }
    }

    override fun getSDKVersionInfo(): VersionInfo {
        val version = CAS.getSDKVersion()
        // Anything after the first '-' is dropped before splitting, so "1.2.3-beta" gives 1, 2, 3;
        // fewer than three parts yields 0.0.0.
        val parts = version.substringBefore('-').split('.')
        if (parts.size >= 3) {
            return VersionInfo(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }
        return VersionInfo(0, 0, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        val version = "25.5.0.0"
        val parts = version.substringBefore('-').split('.')
        if (parts.size >= 4) {
            return VersionInfo(
                parts[0].toInt(),
                parts[1].toInt(),
                parts[2].toInt() * 100 + parts[3].toInt()
            )
        }
        return VersionInfo(0, 0, 0)
    }

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    ) {
        // Success is reported without reading the context or configurations, because loads depend
        // only on registry state set up by registerRequest.
        callback.onInitializationSucceeded()
    }

    /**
     * Each format override delegates to loadAd, so all formats share the same lookup and the same
     * failure path.
     */
    override fun loadAppOpenAd(
        config: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) = loadAd(config, callback)

    override fun loadBannerAd(
        config: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) = loadAd(config, callback)

    override fun loadInterstitialAd(
        config: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) = loadAd(config, callback)

    override fun loadNativeAdMapper(
        config: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) = loadAd(config, callback)

    override fun loadRewardedAd(
        config: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) = loadAd(config, callback)
}
