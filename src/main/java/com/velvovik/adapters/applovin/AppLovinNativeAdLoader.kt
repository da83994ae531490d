/*
 * Adapts an AppLovin MAX native ad loader to the mediation layer. The constructor configures the
 * loader and registers this object as its listener. loadAd stores the pending request and sets
 * placement, floor and local options, and loadAdUI starts the MAX load. The first load result
 * clears the pending request, so each loadAd reports one outcome and later loads are destroyed.
 * Loaded ads are wrapped in NativeAdContentWrapper and held weakly under a lock, so revenue, click
 * and expiry callbacks can find the wrapper for their MaxAd.
 */
package com.velvovik.adapters.applovin

import com.applovin.impl.mediation.ads.MaxNativeAdLoaderImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.debug
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference

internal class AppLovinNativeAdLoader(
    request: MediationNativeAdRequest
) : MaxNativeAdListener(), MaxAdRevenueListener, MediationAdLoaderWork, MediationAdLoaderUI {

    /**
     * Pending request: null once a load result has been delivered, and onNativeAdLoaded destroys
     * any ad that arrives while it is null.
     */
    private var request: MediationNativeAdRequest?
    private val loadedAds = arrayListOf<WeakReference<NativeAdContentWrapper>>()
    private val lock = Any()

    val unitId = request.unitId
    val nativeAdLoader: MaxNativeAdLoaderImpl

    init {
        this.request = request
        val sdk = AppLovinSdk.getInstance(request.context)
        nativeAdLoader = MaxNativeAdLoaderImpl(unitId, sdk.core)

        nativeAdLoader.setRevenueListener(this)
        nativeAdLoader.setNativeAdListener(this)
        CAS.targetingOptions.getContentUrl()?.let { contentUrl ->
            nativeAdLoader.setExtraParameter("content_url", contentUrl)
        }
        nativeAdLoader.setExtraParameter("disable_auto_retries", "true")

        // Request-supplied keys are passed to MAX as literal "true" or "false" string values.
        request.getTrueExtraKeys()?.forEach { key ->
            nativeAdLoader.setExtraParameter(key, "true")
        }
        request.getFalseExtraKeys()?.forEach { key ->
            nativeAdLoader.setExtraParameter(key, "false")
        }
    }

    /**
     * Matches by reference identity and, in the same pass, prunes cleared references and destroyed
     * wrappers whose MaxAd is null. For example, with one collected, one destroyed and one
     * matching entry, only the matching entry remains and is returned.
     */
    private fun findContentByAd(ad: MaxAd): NativeAdContentWrapper? {
        var result: NativeAdContentWrapper? = null
        synchronized(lock) {
            // Also drops references to collected or already destroyed content
            loadedAds.removeAll { reference ->
                val item = reference.get() ?: return@removeAll true
                if (item.getMaxAd() === ad) result = item
                item.getMaxAd() == null
            }
        }
        return result
    }

    /**
     * Only records the request and configures the loader; the network load starts in loadAdUI, so
     * this must be called first.
     */
    override fun loadAd(request: MediationAdUnitRequest) {
        val nativeRequest = request.forNativeAd()
        this.request = nativeRequest

        request.placement?.let {
            nativeAdLoader.setPlacement(it)
        }

        // Floor parameters are set only when formatFloor yields a value, as the formatted floor
        // plus the raw floor as a local parameter.
        request.formatFloor()?.let { floor ->
            nativeAdLoader.setExtraParameter("jC7Fp", floor)
            nativeAdLoader.setLocalExtraParameter("cas_floor", request.floor)
        }
        nativeAdLoader.setLocalExtraParameter(
            "admob_ad_choices_placement",
            nativeRequest.adChoicesPlacement
        )
        nativeAdLoader.setLocalExtraParameter("cas_mute", nativeRequest.isStartVideoMuted)
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        nativeAdLoader.loadAd(null)
    }

    /**
     * A revenue callback is reported as the impression, after the ad info has been applied to any
     * wrapped content.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        findContentByAd(ad)?.apply {
            with(CoreAdapterManager) { applyAdInfo(ad, getWrappedContent(), null) }
            listener?.onAdImpression(this)
        }
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        findContentByAd(ad)?.apply {
            listener?.onAdClicked(this)
        }
    }

    override fun onNativeAdExpired(ad: MaxAd) {
        findContentByAd(ad)?.apply {
            listener?.onAdExpired(this)
        }
    }

    /**
     * Clearing the request before onFailure makes a repeated failure callback a no-op; the
     * waterfall is then forwarded.
     */
    override fun onNativeAdLoadFailed(id: String, error: MaxError) {
        request?.let {
            request = null
            it.onFailure(toAdError(error))
            error.waterfall?.let { waterfall ->
                prepareWaterfall(waterfall, it)
            }
        }
    }

    /**
     * A load with no pending request has already been resolved, so the ad is released instead of
     * reported.
     */
    override fun onNativeAdLoaded(view: MaxNativeAdView?, ad: MaxAd) {
        val request = request
        if (request == null) {
            nativeAdLoader.destroy(ad)
            return
        }
        this.request = null

        if (view != null) {
            request.debug("Loaded template ad", 5)
        }

        val nativeAd = ad.nativeAd
        if (nativeAd != null) {
            val content = NativeAdContentWrapper(nativeAd, ad, this)
            // A non-null result means nested content exists, so its fields are copied into the
            // wrapper.
            if (CoreAdapterManager.handleLoadedAd(content, ad, request) != null) {
                content.syncWrappedContent()
            }
            synchronized(lock) {
                // Registered before onSuccess so callbacks raised during or after success can be
                // matched to this wrapper.
                loadedAds += WeakReference(content)
            }
            request.onSuccess(content)
        } else {
            // A load without native assets is reported as a failure, and the ad is destroyed.
            CoreAdapterManager.handleLoadFailure(
                ad,
                AdError(0, "Loaded but Ad assets is nil"),
                request
            )
            nativeAdLoader.destroy(ad)
        }
    }

}
