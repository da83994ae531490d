/*
 * Adapts one mediated ad to the Google Mobile Ads mediation interfaces, so a single object serves
 * as banner, interstitial, rewarded or app-open ad while also listening to the wrapped ad's
 * events. The owner supplies the Google callback through setAdCallback, the banner view through
 * setView and an optional weakly held listener through setListenerRef. showAd then makes the
 * bridge the wrapped ad's listener and asks the ad to show its screen. Events coming back are
 * posted to the main thread and forwarded to the Google callback by the companion helpers. Expiry
 * and show failures also reach the weak listener.
 */
package com.velvovik.adapters.google.wrapper

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError as CASAdError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import java.lang.ref.WeakReference

/**
 * Implements every Google mediation ad type at once, and format decides which callbacks apply.
 * Only APP_OPEN, INTERSTITIAL and REWARDED report show failures, and only REWARDED reports video
 * start and rewards.
 */
internal class GoogleAdBridge(
    private val format: AdFormat,
    val ad: MediationAd
) : MediationAdListener, MediationBannerAd, MediationInterstitialAd, MediationRewardedAd,
    MediationAppOpenAd {

    override fun getFormat(): AdFormat = format

    override fun getContextService(): ContextService = MediationAdFactory.getContextService()

    override val logTag: String
        get() = format.label + " > Bridge"

    /**
     * Returns null for both, because the bridge carries no placement or verification data of its
     * own.
     */
    override fun getPlacement() = null
    override fun getServerSideVerificationData() = null

    private var adCallback: MediationAdCallback? = null

    private var adView: View? = null

    /**
     * Throws NullPointerException unless setView was called with a non-null view first.
     */
    override fun getView() = adView!!

    /**
     * Holds the Activity passed to showAd, which requireUIContext prefers over the context
     * service's current activity.
     */
    private var uiActivity: Activity? = null

    /**
     * The callback is read when the posted block runs, so a callback set after this event still
     * receives the click.
     */
    override fun onAdClicked(ad: MediationAd) {
        CASHandler.main {
            notifyClicked(this)
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        CASHandler.main {
            notifyClosed(this)
        }
    }

    /**
     * Expiry goes only to the weakly referenced listener, never to the Google callback. Nothing
     * happens if that listener was never set or has been collected.
     */
    override fun onAdExpired(ad: MediationAd) {
        (listenerRef?.get() as MediationAdListener?)?.onAdExpired(ad)
    }

    override fun onAdFailedToShow(ad: MediationAd, error: CASAdError) {
        // Keeps the code and message of the mediation error and sets the domain to the adapter
        // package.
        val bridgeError = AdError(
            error.code, error.message, "com.velvovik"
        )
        (listenerRef?.get() as MediationAdListener?)?.onAdFailedToShow(ad, error)
        // Captures the callback now, so the posted block uses this instance even if setAdCallback
        // replaces it before the main thread runs.
        val callback = adCallback
        // Banners have no show-failure callback, so only full-screen formats report one. For
        // example, a BANNER failure reaches only the weak listener.
        if ((format === AdFormat.APP_OPEN ||
                    format === AdFormat.INTERSTITIAL ||
                    format === AdFormat.REWARDED) && callback != null
        ) {
            CASHandler.main {
                notifyShowFailed(callback, bridgeError)
            }
        }
    }

    override fun onAdImpression(ad: MediationAd) {
        CASHandler.main {
            notifyImpression(this)
        }
    }

    /**
     * For rewarded ads, notifyAdOpened signals video start before onAdOpened.
     */
    override fun onAdShowed(ad: MediationAd) {
        val callback = adCallback
        if (callback != null) {
            CASHandler.main { notifyAdOpened(this, callback) }
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        val callback = adCallback
        // Needs both the REWARDED format and a rewarded callback type. Video completion is then
        // reported before the reward.
        if (format === AdFormat.REWARDED && callback is MediationRewardedAdCallback) {
            CASHandler.main {
                notifyRewardEarned(callback)
            }
        }
    }

    /**
     * Uses the activity from showAd, or else the context service's current one. If neither exists,
     * it reports a show failure with error code 13 and returns null.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = uiActivity ?: contextService.activityOrNull
        if (activity != null)
            return activity
        onAdFailedToShow(ad, CASAdError(13))
        return null
    }

    override fun showAd(context: Context) {
        // Only screen ads can be shown. Any other ad fails at once with NOT_READY, and the context
        // is not stored.
        if (ad !is MediationScreenAd) {
            val error = CASAdError.NOT_READY
            onAdFailedToShow(ad, error)
            return
        }
        // A context that is not an Activity leaves uiActivity null, so requireUIContext falls back
        // to the context service.
        uiActivity = context as? Activity

        try {
            // The listener is set before showScreen, so events raised while showing reach this
            // bridge.
            ad.setListener(this)
            ad.showScreen(this)
        } catch (e: Throwable) {
            if (isDebugLogEnabled(Log.ERROR)) {
                val sourceName = ad.sourceName + ": "
                debug(
                    sourceName + "Show screen failed " + Log.getStackTraceString(e),
                    Log.ERROR
                )
            }
            onAdFailedToShow(ad, CASAdError(0, e.message))
        }
    }


    fun setAdCallback(callback: MediationAdCallback?) {
        adCallback = callback
    }

    fun destroyAd() {
        ad.destroy()
    }

    fun setView(view: View?) {
        adView = view
    }

    private var listenerRef: WeakReference<*>? = null

    /**
     * The stored reference is cast to MediationAdListener when read, so it must point to such a
     * listener.
     */
    fun setListenerRef(listenerRef: WeakReference<*>?) {
        this.listenerRef = listenerRef
    }

    private companion object {
        private fun notifyImpression(bridge: GoogleAdBridge) {
            bridge.adCallback?.reportAdImpression()
        }

        private fun notifyClosed(bridge: GoogleAdBridge) {
            bridge.adCallback?.onAdClosed()
        }

        private fun notifyClicked(bridge: GoogleAdBridge) {
            bridge.adCallback?.reportAdClicked()
        }

        private fun notifyAdOpened(
            bridge: GoogleAdBridge, callback: MediationAdCallback
        ) {
            if (bridge.format === AdFormat.REWARDED)
                (callback as? MediationRewardedAdCallback)?.onVideoStart()
            callback.onAdOpened()
        }

        private fun notifyRewardEarned(
            callback: MediationRewardedAdCallback
        ) {
            callback.onVideoComplete()
            callback.onUserEarnedReward()
        }

        /**
         * Each Google full-screen callback type declares its own onAdFailedToShow, so the call is
         * dispatched by type. Any other callback type is ignored.
         */
        private fun notifyShowFailed(
            callback: MediationAdCallback, e: AdError
        ) {
            when (callback) {
                is MediationAppOpenAdCallback -> {
                    callback.onAdFailedToShow(e)
                }
                is MediationInterstitialAdCallback -> {
                    callback.onAdFailedToShow(e)
                }
                is MediationRewardedAdCallback -> {
                    callback.onAdFailedToShow(e)
                }
            }
        }
    }
}
