package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.content.screen.RewardedAd2
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.services.AdFailureEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal abstract class BaseAdContent(
    context: Context?,
    request: AdRequestBase
) : AdContentLoader(context, request), MediationAdListener {

    var impressionListener: OnAdImpressionListener? = null

    var session: AdImpression? = null
    var currentAd: MediationAd? = null

    /**
     * Get the service for access application context and activity.
     */
    final override fun getContextService(): ContextService = AppServices.contextService

    /**
     * Get the format of the ads loaded from this content.
     *
     * @see com.velvovik.sdk.AdFormat
     */
    final override fun getFormat() = request.format

    /**
     * The name of the placement where the ad is shown.
     */
    final override fun getPlacement() = request.placement

    override fun getServerSideVerificationData(): String? = null

    // MediationAdListener

    /**
     * Notifies the ad that a user has scrolled away from it or the ad has otherwise done
     * something that should remove it from the screen.
     */
    override fun onAdDismissed(ad: MediationAd) {}

    /**
     * Notifies the ad that it has been interacted with.
     */
    final override fun onAdClicked(ad: MediationAd) {
        session?.onClicked(ad, this)
        CASHandler.main { notifyAdClicked(ad) }
    }

    private fun BaseAdContent.notifyAdClicked(ad: MediationAd) {
        try {
            handleAdClicked(ad)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Ad Clicked " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    abstract fun handleAdClicked(ad: MediationAd)

    /**
     * Notifies the ad that it has shown up.
     */
    override fun onAdShowed(ad: MediationAd) {
        session?.onShown(ad, this)
    }

    /**
     * Notifies the ad that an impression has been recorded.
     */
    final override fun onAdImpression(ad: MediationAd) {
        val session = session ?: return
        // When updateRevenue returns false, the impression is dropped entirely: no shown fallback
        // and no handleImpression.
        if (!session.updateRevenue(ad, this)) {
            return
        }
        if ((session.flags and 1) != 1) {
            // The shown callback was not received before the impression
            onAdShowed(ad)
        }
        // The session is captured as a local, so a later setAd replacing the field does not change
        // which session the main-thread handler receives.
        CASHandler.main { notifyAdImpression(session) }
    }

    private fun BaseAdContent.notifyAdImpression(session: AdImpression) {
        try {
            handleImpression(session)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Ad Impression " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    abstract fun handleImpression(session: AdImpression)

    /**
     * Notifies the ad that the user has earned a reward.
     */
    override fun onUserEarnedReward(ad: MediationAd) {}

    abstract fun handleFailedToShow(ad: MediationAd, error: AdError)

    /**
     * Notifies the ad that it could not showed up.
     */
    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        // Any show failure overwrites the session flags; only error code 0 additionally posts a
        // failure event to the worker thread.
        session?.apply {
            flags = 19
            if (error.code == 0) {
                // Internal error. SDK error
                val failure =
                    AdFailureEvent(128, casId, error, format, source.sourceCode, unitLabel, 64)
                CASHandler.work(failure)
            }
        }
        CASHandler.main { handleFailedToShow(ad, error) }
    }


    /**
     * Notifies the ad that it has expired.
     */
    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main { notifyAdExpired(ad) }
    }

    private fun BaseAdContent.notifyAdExpired(ad: MediationAd) {
        try {
            handleAdExpired(ad)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Ad Expired " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    fun handleAdExpired(ad: MediationAd) {
        // Expiry of an ad that is no longer current is ignored.
        if (currentAd != ad) return
        if (isDebugLogEnabled(Log.WARN)) debug(ad.getSourceName() + ": Ad Expired", Log.WARN)

        // While a load is running, the expired ad is left in place for that load to replace.
        if (loading) {
            return
        }
        clearAd(isExpired = true)
        // With autoload on, a reload replaces the EXPIRED failure notification.
        if (autoReload) {
            loadWithMode(null, 1)
            return
        }
        notifyFailureOnMain(AdError.EXPIRED)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, loadedAd: MediationAd) {
        if (loadedAd is MediationAdBid) {
            super.onAdLoadSuccess(request, loadedAd)
            return
        }
        val oldAd = currentAd
        // A negative CPM on the new ad while the current ad has a positive CPM keeps the current
        // ad; the load is still reported as successful, but with the current ad.
        if (oldAd != null && loadedAd.getCostPerMille() < 0.0 && oldAd.getCostPerMille() > 0.0) {
            if (isDebugLogEnabled(Log.DEBUG)) {
                debug("${loadedAd.getSourceName()}: Skip back fill ad as live ad is applied", Log.DEBUG)
            }
            super.onAdLoadSuccess(request, oldAd)
            return
        }
        // The same ad reported again keeps its session and listener; a different ad first destroys
        // the old one.
        if (currentAd != loadedAd) {
            clearAd(isExpired = false)
            setAd(loadedAd)
        }
        super.onAdLoadSuccess(request, loadedAd)
    }

    /** Milliseconds before the ad may show (the least interval between interstitials); 0 elsewhere. */
    open fun getDelayBeforeShow(): Int = 0

    open fun isAdReady(): Boolean {
        val ad = currentAd
        val isLoaded = ad != null && !ad.isExpired()
        val cooldown = getDelayBeforeShow()
        debug("Check is loaded: $isLoaded, cooldown: $cooldown", Log.DEBUG)
        // Ready only with an unexpired ad and a cooldown below 1.
        return isLoaded && cooldown < 1
    }

    // End MediationAdListener

    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.contextService.getActivityOrNull()
        // A finishing or destroyed activity counts as missing; the failure goes through
        // onAdFailedToShow, so session flags and handleFailedToShow run.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onAdFailedToShow(ad, AdError(13))
            return null
        }
        return activity
    }

    /**
     * Set whether the ad should be automatically reloaded.
     *
     * @param enabled `true` - automatic updates until set to `false`.
     */
    fun setAutoload(enabled: Boolean) {
        // Setting the same value again is a no-op, so enabling twice cannot start two loads.
        if (autoReload == enabled) return

        autoReload = enabled
        if (!enabled) {
            loadJob?.cancelJob()
            loadJob = null
        }
        debug("Set autoload enabled: $enabled", Log.DEBUG)
        if (enabled && currentAd == null) {
            loadWithMode(null, 1)
        }
    }

    /**
     * Set placement name where banner using. Length must be less than 100 characters.
     */
    fun setPlacement(value: String?) {
        // The parameter is stored even when too long; the length check only logs.
        request.setParameter("cas_placement", value)
        if (value != null && value.length >= 100) {
            debug(
                "Placement name exceeds the maximum allowed length of 100 characters: $value",
                Log.ERROR
            )
            return
        }
        debug("Set placement: $value", Log.DEBUG)
    }

    // -----------------------------------
    // Internal
    // -----------------------------------

    fun setAd(ad: MediationAd) {
        currentAd = ad
        ad.setListener(this)
        // The format is set before the session is built from the request.
        if (this is RewardedAd2) {
            (request as ScreenAdRequest).format = AdFormat.REWARDED
        }
        session = AdImpression(ad, request, loadMode)
    }

    open fun clearAd(isExpired: Boolean) {
        currentLoader = null
        val ad = currentAd ?: return
        currentAd = null
        // The field is cleared first and destroy runs later on the main thread, so expiry
        // callbacks already see no current ad.
        CASHandler.main { destroyAd(ad) }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    /**
     * Disables autoload, resets the request and destroys the current ad.
     */
    internal open fun destroyInstance() {
        debug("Destroy ad instance", Log.DEBUG)
        // Cancels any pending load first, so no reload starts during teardown.
        setAutoload(false)
        request.setLoadCallback(null)
        request.unitId = ""
        // Passed to adDestroyer while currentAd is still set, because clearAd below nulls it.
        currentAd?.let { AppServices.adDestroyer.destroy(it) }
        clearAd(isExpired = false)
    }

}
