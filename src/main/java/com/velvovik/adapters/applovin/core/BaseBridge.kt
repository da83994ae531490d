/*
 * Shared core of the MAX bridges: holds the one ad loaded for a format and floor, listens to that
 * ad, and shows it on request. Subclasses call onAdLoadSuccess to store the ad, forward its events
 * to their own MAX listener and implement the two notify methods. reset destroys the stored ad and
 * forgets the activity given to showAd, so the bridge can load again.
 */
package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal abstract class BaseBridge(
    private val adFormat: AdFormat,
    val floor: Double
) : MediationAdListener {

    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    @Volatile
    var currentAd: MediationAd? = null

    private var activity: Activity? = null

    override fun getFormat(): AdFormat = adFormat

    override fun getContextService(): ContextService = MediationAdFactory.contextService

    final override val logTag: String get() = "${format.label} > Bridge"

    override fun getPlacement(): String? = null

    override fun getServerSideVerificationData(): String? = null

    override fun onAdDismissed(ad: MediationAd) {
    }

    /**
     * An expired ad is reported to MAX as a load failure, not a display failure.
     */
    final override fun onAdExpired(ad: MediationAd) {
        notifyLoadFailed(MaxAdapterError.AD_EXPIRED)
    }

    /**
     * The mediation error's code and message are kept inside MAX's display-failed error.
     */
    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        val displayFailed = MaxAdapterError.AD_DISPLAY_FAILED
        notifyDisplayFailed(
            MaxAdapterError(
                displayFailed.code,
                displayFailed.message,
                error.code,
                error.message
            ),
            null
        )
    }

    open fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        currentAd = ad
        ad.setListener(this)
    }

    override fun onAdShowed(ad: MediationAd) {
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    /**
     * Prefers the activity given to showAd, then the context service's current activity. If
     * neither exists, the show fails with error 13 and null is returned.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        activity?.let { return it }
        contextService.activityOrNull?.let { return it }
        onAdFailedToShow(
            ad, AdError(13)
        )
        return null
    }

    /**
     * Returns null when the ad has no creative ID, so MAX then gets no extras.
     */
    fun createExtras(ad: MediationAd): Bundle? {
        return ad.creativeId?.let { creativeID ->
            val extraInfo = Bundle()
            extraInfo.putString("creative_id", creativeID)
            extraInfo
        }
    }

    open fun reset() {
        currentAd?.destroy()
        currentAd = null
        activity = null
    }

    fun showAd(activity: Activity?) {
        // Only screen ads can be shown; a missing ad, or one of another kind, fails the display at
        // once.
        val ad = currentAd as? MediationScreenAd
        if (ad == null) {
            notifyDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED, null)
            return
        }
        this.activity = activity
        try {
            // The listener is set again before showing so that show callbacks reach this bridge.
            ad.setListener(this)
            ad.showScreen(this)
        } catch (e: Throwable) {
            if (isDebugLogEnabled(6)) {
                val message = "${ad.sourceName}: Show screen failed"
                debug(message + " " + Log.getStackTraceString(e), 6)
            }
            notifyDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED, null)
        }
    }

    abstract fun notifyLoadFailed(error: MaxAdapterError)

    abstract fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle? = null)

}
