/*
 * Acts as an inert manager for every MediationManager call. Readiness and enabled checks report
 * false, and load, enable and skip calls do nothing. Each show method reports a failure at once
 * through the given callback, naming managerID.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.velvovik.sdk.base.CASEvent

/**
 * The manager given where the SDK does not run (a second process, an invalid CAS id): no ad ever
 * loads, and a show fails at once.
 */
internal class PlaceholderManager(override val managerID: String) : MediationManager {
    /**
     * Nothing in this class fires this event, so its subscribers are never notified of a load.
     */
    override val onAdLoadEvent: CASEvent<Any> = CASEvent()
    override var lastPageAdContent: LastPageAdContent? = null

    override fun isDemoAdMode(): Boolean = false
    override fun isEnabled(type: AdType): Boolean = false
    override fun setEnabled(type: AdType, enabled: Boolean) {}
    override fun disableAppReturnAds() {}
    override fun enableAppReturnAds(callback: AdCallback) {}
    override fun skipNextAppReturnAds() {}
    override fun isFullscreenAdVisible(): Boolean = false
    override fun isInterstitialReady(): Boolean = false
    override fun isRewardedAdReady(): Boolean = false
    override fun loadInterstitial() {}
    override fun loadRewardedAd() {}
    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The callback is answered synchronously on the caller's thread; a null callback leaves
        // the failed show unreported.
        callback?.onShowFailed("Manager is not initialized: $managerID")
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        callback?.onShowFailed("Manager is not initialized: $managerID")
    }
}
