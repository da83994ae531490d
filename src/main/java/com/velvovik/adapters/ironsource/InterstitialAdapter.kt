/*
 * Wraps a LevelPlay interstitial as a mediation screen ad. Construction registers the request,
 * builds the LevelPlay ad and starts loading it, and the ad's callbacks drive everything after
 * that. The first load result settles the pending request exactly once: on success it hands over
 * the ad that the registry returns, and on failure it first releases the unit in the registry.
 * Later info, impression, click, close and show-failure callbacks are forwarded to the mediation
 * listener. showScreen adds a global impression listener, which close or destroy removes.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.adapters.ironsource.IronSourceMapper.applyAdInfo
import com.velvovik.adapters.ironsource.IronSourceMapper.reportImpression
import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

class InterstitialAdapter(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationScreenAd, MediationAdLoader,
    LevelPlayInterstitialAdListener, LevelPlayImpressionDataListener {

    private val interstitialAd: LevelPlayInterstitialAd
    /**
     * Clearing this on the first load callback turns later load callbacks into no-ops, so
     * onSuccess or onFailure runs at most once.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    /**
     * Set from the registry on load success and passed to the mapper so registry-handled networks
     * reuse it; null after destroy.
     */
    private var loadedAd: MediationAd? = null

    init {
        AdapterRegistry.instance.createAdapter(request)

        // A floor of 0.01 builds a Config with that bid floor, while 0 or 0.005 uses the plain
        // constructor.
        interstitialAd = if (request.floor > 0.009) {
            val config = LevelPlayInterstitialAd.Config.Builder().setBidFloor(request.floor).build()
            LevelPlayInterstitialAd(request.unitId, config)
        } else {
            LevelPlayInterstitialAd(request.unitId)
        }
        interstitialAd.setListener(this)
        interstitialAd.setImpressionDataListener(this)
        interstitialAd.loadAd()
    }

    override fun destroy() {
        LevelPlay.removeImpressionDataListener(this)
        super.destroy()
        loadedAd = null
    }

    // region LevelPlay Interstitial Listener

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        val request = pendingRequest ?: return
        pendingRequest = null
        loadedAd = AdapterRegistry.instance.applyLoadedAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        val request = pendingRequest ?: return
        pendingRequest = null
        // The unit is released in the registry before the failure reaches the request.
        AdapterRegistry.instance.releaseAdapter(request.unitId)
        request.onFailure(error.toAdError())
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        applyAdInfo(adInfo, loadedAd)
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        // Removes the global impression listener that showScreen added; destroy removes it as
        // well.
        LevelPlay.removeImpressionDataListener(this)
        listener?.onAdDismissed(this)
    }

    // endregion

    // region LevelPlay Impression Data Listener

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        reportImpression(impressionData, loadedAd)
    }

    // endregion

    // region MediationScreenAd

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context nothing is shown and no impression listener is added.
        val activity = listener.requireUIContext(this) ?: return
        LevelPlay.addImpressionDataListener(this)
        listener.onAdShowed(this)

        var placement: String? = null
        // Reading placement may throw; any Throwable is ignored and the ad is shown with a null
        // placement.
        try {
            placement = listener.placement
        } catch (_: Throwable) {
        }
        interstitialAd.showAd(activity, placement)
    }

    // endregion
}
