/*
 * Routes IronSource demand-only interstitial and rewarded callbacks, which arrive keyed only by
 * instance ID, to the matching IronSourceDemandOnlyAd through one shared map keyed by the
 * request's unit ID. loadAd registers the ad before starting its load, so callbacks fired during
 * loading can find it. Load callbacks resolve the ad's pending request once and then clear it.
 * Show, click, reward and dismiss callbacks go to the ad's listener. Load failure, show failure,
 * close and removeAd take the entry out, which frees that ID for a new load.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.concurrent.ConcurrentHashMap

internal object IronSourceDemandAdManager : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    /**
     * Holds at most one ad per instance ID; rewarded and interstitial ads share the same map.
     */
    private val loadedAds = ConcurrentHashMap<String, IronSourceDemandOnlyAd>()

    override fun onInterstitialAdReady(instanceId: String) {
        // The entry is kept after a successful load so that later show callbacks can still reach
        // the ad; clearing adRequest stops a repeated ready callback from reporting success twice.
        val ad = loadedAds[instanceId] ?: return
        ad.adRequest?.onSuccess(ad)
        ad.adRequest = null
    }

    override fun onInterstitialAdLoadFailed(
        instanceId: String,
        error: IronSourceError?
    ) {
        // A null IronSource error is reported as NO_FILL.
        val ad = loadedAds.remove(instanceId) ?: return
        ad.adRequest?.onFailure(error?.toAdError() ?: AdError.NO_FILL)
        ad.adRequest = null
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        loadedAds[instanceId]?.let { it.listener?.onAdImpression(it) }
    }

    override fun onInterstitialAdShowFailed(
        instanceId: String,
        error: IronSourceError?
    ) {
        val ad = loadedAds.remove(instanceId) ?: return
        // A null IronSource error is reported as NOT_READY.
        ad.listener?.onAdFailedToShow(ad, error?.toAdError() ?: AdError.NOT_READY)
    }

    override fun onInterstitialAdClicked(instanceId: String) {
        loadedAds[instanceId]?.let { it.listener?.onAdClicked(it) }
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        val ad = loadedAds.remove(instanceId)
        ad?.listener?.onAdDismissed(ad)
    }

    /**
     * The rewarded callbacks delegate to the interstitial handlers, because both kinds of ad live
     * in the same map and need the same handling.
     */
    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        onInterstitialAdReady(instanceId)
    }

    override fun onRewardedVideoAdLoadFailed(
        instanceId: String,
        error: IronSourceError?
    ) {
        onInterstitialAdLoadFailed(instanceId, error)
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        onInterstitialAdOpened(instanceId)
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        loadedAds[instanceId]?.let { it.listener?.onUserEarnedReward(it) }
    }

    override fun onRewardedVideoAdShowFailed(
        instanceId: String,
        error: IronSourceError?
    ) {
        onInterstitialAdShowFailed(instanceId, error)
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        onInterstitialAdClicked(instanceId)
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        onInterstitialAdClosed(instanceId)
    }

    fun loadAd(request: MediationScreenAdRequest): MediationAdLoader? {
        // A second request for an ID that is still loading or loaded fails at once and returns
        // null, and the first ad keeps its entry.
        if (loadedAds.containsKey(request.unitId)) {
            request.onFailure(AdError("The instance ID is already used"))
            return null
        }

        // Returns null before anything is registered, so no map entry is left behind.
        val activity = request.requireUIContext() ?: return null
        val ad = IronSourceDemandOnlyAd(request)
        loadedAds[request.unitId] = ad
        ad.loadAd(activity, request.unitId)
        return ad
    }

    fun removeAd(ad: IronSourceDemandOnlyAd): Boolean {
        // Two-argument remove deletes the entry only while it still maps to this same ad, so a
        // newer ad that reuses the ID is not dropped.
        return loadedAds.remove(ad.unitId, ad)
    }
}
