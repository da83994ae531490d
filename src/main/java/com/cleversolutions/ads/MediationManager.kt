/*
 * The contract of a manager: enabling, loading, ready checks and showing of interstitial and
 * rewarded ads, app-return ads, and an event for ad loads.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/** A manager built by CAS.buildManager() for one CAS id: its interstitial and rewarded ads. */
interface MediationManager {
    val managerID: String
    val onAdLoadEvent: CASEvent<Any>
    /**
     * Content used when no network fills; null means there is none.
     */
    var lastPageAdContent: LastPageAdContent?

    fun isDemoAdMode(): Boolean
    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enabled: Boolean)
    fun disableAppReturnAds()
    fun enableAppReturnAds(callback: AdCallback)
    fun skipNextAppReturnAds()
    fun isFullscreenAdVisible(): Boolean
    fun isInterstitialReady(): Boolean
    fun isRewardedAdReady(): Boolean
    fun loadInterstitial()
    fun loadRewardedAd()
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun showRewardedAd(activity: Activity, callback: AdCallback?)
}
