/*
 * Wraps a LevelPlayBannerAdView as a mediation banner ad that starts loading as soon as it is
 * constructed. The constructor registers a bridge through AdapterRegistry, builds the view config
 * from the request's size, floor and placement, then loads with auto-refresh paused. The request
 * is kept only until the first load callback. Success passes it to applyLoadedAd and then
 * onSuccess. Failure releases the registered bridge and then calls onFailure. Clicks, display
 * failures and impressions are forwarded afterwards, and impressions use the ad that applyLoadedAd
 * returned.
 */
package com.velvovik.adapters.ironsource

import android.view.View
import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.adapters.ironsource.IronSourceMapper.reportImpression
import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

internal class IronSourceBannerAd(
    request: MediationBannerAdRequest
) : MediationAdBase(),
    MediationBannerAd,
    MediationAdLoader,
    LevelPlayBannerAdViewListener,
    LevelPlayImpressionDataListener {

    private val bannerView: LevelPlayBannerAdView

    private var auctionId = ""
    /**
     * Set to null by whichever load callback arrives first, so each later onAdLoaded or
     * onAdLoadFailed returns early and the request is answered only once.
     */
    private var adRequest: MediationBannerAdRequest? = request
    /**
     * Whatever applyLoadedAd returned; it is passed to reportImpression and may stay null.
     */
    private var appliedAd: MediationAd? = null
    
    init {
        // Registers a bridge under request.unitId before the view exists; onAdLoaded and
        // onAdLoadFailed later remove it under the same id.
        AdapterRegistry.instance.createAdapter(request)
        val adSize = request.adSize
        // Size id 1 is leaderboard, 2 is medium rectangle
        val labSize = when (request.adSizeId) {
            2 -> LevelPlayAdSize.MEDIUM_RECTANGLE
            1 -> LevelPlayAdSize.LEADERBOARD
            else -> LevelPlayAdSize.BANNER
        }
        // Adaptive or inline sizes become a custom size that falls back to labSize, except medium
        // rectangle, which always keeps its fixed size. Example: adaptive with adSizeId 1 gives a
        // custom adSize.width by adSize.height size backed by LEADERBOARD, while adSizeId 2 stays
        // MEDIUM_RECTANGLE.
        val finalLabSize: LevelPlayAdSize = if (
            (adSize.isAdaptive || adSize.isInline) &&
            request.adSizeId != 2
        ) LevelPlayAdSize(
            adSize.width,
            adSize.height,
            "CUSTOM",
            true,
            labSize
        ) else labSize

        val builder = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(finalLabSize)
        // Tiny floors are not sent: 0.0 or 0.005 leave the bid floor unset, while 0.01 is passed
        // on.
        if (request.floor > 0.009) {
            builder.setBidFloor(request.floor)
        }
        request.placement?.let {
            builder.setPlacementName(it)
        }
        val view = LevelPlayBannerAdView(request.context, request.unitId, builder.build())
        view.setBannerListener(this)
        view.setImpressionDataListener(this)
        bannerView = view

        bannerView.loadAd()
        // Auto-refresh is paused right after the load starts, so the view keeps this load instead
        // of refreshing on its own.
        bannerView.pauseAutoRefresh()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Cleared so any impression reported after destroy passes null to reportImpression.
        appliedAd = null
        bannerView.destroy()
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Updated on every load, even after adRequest is gone and the rest of this method is
        // skipped.
        auctionId = adInfo.auctionId
        val request = adRequest ?: return
        adRequest = null
        appliedAd = AdapterRegistry.instance.applyLoadedAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        val request = adRequest ?: return
        adRequest = null
        // Removes the bridge and reports a core loss at price 0.0 before the failure reaches the
        // request.
        AdapterRegistry.instance.releaseAdapter(request.unitId)
        request.onFailure(error.toAdError())
    }

    override fun onAdDisplayFailed(
        adInfo: LevelPlayAdInfo,
        error: LevelPlayAdError
    ) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) = Unit

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        reportImpression(impressionData, appliedAd)
    }
}
