/*
 * Loads and shows an ironSource demand-only interstitial or rewarded video for one unit id,
 * choosing the kind once from the request format. Loading and showing both register the shared
 * IronSourceDemandAdManager as the SDK-wide listener before calling the SDK, so SDK callbacks for
 * this ad go to that manager, not to this object. loadAd must run before showScreen, because it
 * stores the unitId that the readiness checks and show calls use.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

class IronSourceDemandOnlyAd(request: MediationScreenAdRequest) : MediationSingleAdBase(),
    MediationScreenAd {

    /**
     * Any format other than AdFormat.REWARDED, including one that is not a screen format, takes
     * the interstitial path.
     */
    private val rewarded = request.format == AdFormat.REWARDED
    /**
     * Holds the constructor's request; no code in this class reads or clears it afterwards.
     */
    var adRequest: MediationScreenAdRequest? = request

    override fun destroy() {
        super.destroy()
        // Runs after the base cleanup so the manager stops tracking this instance once it is
        // destroyed.
        IronSourceDemandAdManager.removeAd(this)
    }

    fun loadAd(activity: Activity, unitId: String) {
        this.unitId = unitId
        if (rewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandAdManager)
            IronSource.loadISDemandOnlyRewardedVideo(activity, unitId)
        } else {
            IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandAdManager)
            IronSource.loadISDemandOnlyInterstitial(activity, unitId)
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        // The SDK's ContextProvider gets the current activity before showing; this step is skipped
        // when the listener has none.
        listener.contextService.activityOrNull?.let {
            ContextProvider.getInstance().updateActivity(it)
        }
        if (rewarded) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                // The listener is set again just before showing, so show callbacks reach the
                // manager even if another listener was set after the load.
                IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandAdManager)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
                return
            }
        } else {
            if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
                IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandAdManager)
                IronSource.showISDemandOnlyInterstitial(unitId)
                return
            }
        }
        // Reached only when the unit is not ready, so no show is attempted.
        listener.onAdFailedToShow(this, AdError.NOT_READY)
    }
}
