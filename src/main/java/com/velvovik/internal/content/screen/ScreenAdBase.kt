/*
 * Runs one full-screen ad through load, show, display and dismissal, using the companion's single
 * currentAd slot to mark which instance is on display across all instances. showAd sends a show
 * report, checks the retry delay and schedules showAdInternal on the main thread. showAdInternal
 * checks app pause, connectivity and any visible ad, may take a cached ad from the adapter
 * registry, sets currentAd, and hands the ad to the mediation ad with this object as its listener.
 * The mediation callbacks act only when currentAd is this instance. Loads that finish while this
 * instance is displayed are parked in pendingContent and restored by the next loadWithMode.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdShowException
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.AdLoadController
import com.velvovik.internal.mediation.MediationFactory
import com.velvovik.internal.mediation.MediationAdEntry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * request is always the ScreenAdRequest built here, which is why members cast it freely.
 */
internal abstract class ScreenAdBase(
    context: Context?,
    casId: String,
    format: AdFormat
) : BaseAdContent(context, ScreenAdRequest(format, casId)) {

    companion object {
        /**
         * showAdInternal sets this just before showing, and handleAdClosed and handleFailedToShow
         * clear it. isAdReady, loadWithMode, onAdLoadSuccess and destroyInstance compare against
         * it by identity.
         */
        @JvmField
        var currentAd: ScreenAdBase? = null

        /**
         * This code only cancels and clears the job, in onAdShowed and in setLoading.
         */
        @JvmField
        var showJob: CASJob? = null

        @JvmField
        val counter = AtomicLong(0L)

        /**
         * Picks the highest priced loaded screen ad from the bidding units or the waterfall.
         */
        fun findCachedScreenAd(controller: AdLoadController): MediationScreenAd? {
            // Candidates with status 10 are skipped, as are those with no loaded ad or whose
            // loaded ad is a MediationAdBid. A later candidate replaces the current best when its
            // floor is equal or higher, so ties go to the last one in order.
            var best: MediationAdEntry? = null
            for (candidate in controller.bidding.units) {
                if (candidate.status != 10) {
                    val loaded = candidate.loadedAd
                    if (loaded != null && loaded !is MediationAdBid
                        && (best == null || !(best.request.floor > candidate.request.floor))
                    ) {
                        best = candidate
                    }
                }
            }
            // With no bidding pick, -10.0 lets any cached waterfall unit win. A waterfall unit
            // must beat the bidding floor strictly: bidding 1.5 against waterfall 1.5 keeps the
            // bidding unit, while 2.0 would replace it.
            val bestPrice = best?.request?.floor ?: -10.0

            val waterfallUnit = controller.waterfall.findCachedUnit()
            if (waterfallUnit != null && bestPrice < waterfallUnit.request.floor) {
                best = waterfallUnit
            }
            // The entry's ad is cleared before the type check, so the same ad is not handed out
            // twice; a taken ad that is not a MediationScreenAd yields null.
            val taken = best?.ad
            best?.ad = null
            return taken as? MediationScreenAd
        }
    }

    /**
     * Holds an ad that finished loading during this instance's own impression. loadWithMode
     * restores it and destroyInstance destroys it.
     */
    var pendingContent: MediationAd? = null
    /**
     * Another instance's showAdInternal measures this instance's display time from this value.
     */
    var showStartTime = 0L
    /**
     * Set on every showAd call. It is reported as "A" or "M" and makes reportShowFailed hide some
     * error codes from the callbacks.
     */
    var autoShowMode = false

    var activityClass: Class<*>? = null
    var previousActivityClass: Class<*>? = null

    var savedCallback: AdCallback? = null

    /**
     * The setter gets another JVM name because the default one would clash with the
     * setAutoShowEnabled function, which also updates the render registry.
     */
    @set:JvmName("autoShowEnabledValue")
    var autoShowEnabled = false

    /**
     * Kept on the request and set to null after a close and after any show failure, so it serves a
     * single show.
     */
    var adCallback: AdCallback?
        get() = (request as ScreenAdRequest).adCallback
        set(value) {
            (request as ScreenAdRequest).adCallback = value
        }

    val contentCallback: ScreenAdContentCallback?
        get() = (request as ScreenAdRequest).contentCallback

    /** The loaded ad (BaseAdContent's currentAd); currentAd here is the screen ad on display. */
    private val content: MediationAd?
        get() = (this as BaseAdContent).currentAd

    /**
     * setLoading empties this listener chain once the instance is idle and no screen ad is
     * displayed.
     */
    val dismissEvent = CASEvent<Any>()
    /**
     * A chain of AdLoadCallback nodes that onAdLoaded and onLoadFailed walk from root.
     */
    var loadEvent: CASEvent<*>? = null

    /**
     * The instance on display never counts as ready, even though it still holds its ad.
     */
    final override fun isAdReady(): Boolean {
        return ScreenAdBase.currentAd !== this && super.isAdReady()
    }

    /**
     * The content callback takes precedence and the event chain is used only without it. Only
     * InterstitialAd2 and RewardedAd2 map to an AdType, so other subclasses notify nothing here.
     */
    override fun onLoadFailed(error: AdError) {
        val contentCb = contentCallback
        if (contentCb != null) {
            contentCb.onAdFailedToLoad((request as ScreenAdRequest).format, error)
            return
        }
        val loadEvent = loadEvent
        if (loadEvent != null && loadEvent.root != null) {
            val adType = when (this) {
                is InterstitialAd2 -> AdType.Interstitial
                is RewardedAd2 -> AdType.Rewarded
                else -> null
            }
            if (adType != null) {
                val message = error.getMessage()
                var node = loadEvent.root
                while (node != null) {
                    // next is read before the callback runs, so the walk goes on if the callback
                    // changes the node. Each listener's exception is logged and the remaining
                    // listeners still run.
                    val next = node.next
                    try {
                        (node.value as AdLoadCallback).onAdFailedToLoad(adType, message)
                    } catch (e: Throwable) {
                        Log.e("CAS.AI", "From event", e)
                    }
                    node = next
                }
            }
        }
    }

    override fun onAdLoaded(ad: MediationAd) {
        val contentCb = contentCallback
        if (contentCb != null) {
            // When the content callback is set but no session exists yet, no load notification
            // is sent at all.
            val current = session ?: return
            contentCb.onAdLoaded(current)
        } else {
            val loadEvent = loadEvent ?: return
            val adType = when (this) {
                is InterstitialAd2 -> AdType.Interstitial
                is RewardedAd2 -> AdType.Rewarded
                else -> null
            }
            if (adType != null) {
                var node = loadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        (node.value as AdLoadCallback).onAdLoaded(adType)
                    } catch (e: Throwable) {
                        Log.e("CAS.AI", "From event", e)
                    }
                    node = next
                }
            }
        }
    }

    /**
     * Delivers the shown callbacks of the session to the app.
     */
    private fun notifyShown(impression: AdImpression) {
        // Both callbacks share one try block, so if onAdShowed throws, adCallback.onShown is
        // skipped. An AssertionError is rethrown instead of logged.
        try {
            contentCallback?.onAdShowed(impression)
            adCallback?.onShown(impression)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("On Ad Shown " + Log.getStackTraceString(e), 6)
        }
    }

    /**
     * Handles the dismissed screen ad on the main thread.
     */
    private fun dispatchClosed(ad: MediationAd) {
        handleAdClosed(ad)
    }

    /**
     * @param wait wait a little longer once if the app is still paused
     */
    private fun tryShow(wait: Boolean) {
        showAdInternal(wait)
    }

    /**
     * Dismissals for an instance that is not the displayed one are dropped.
     */
    final override fun onAdDismissed(ad: MediationAd) {
        if (this === ScreenAdBase.currentAd) {
            val current = session
            // Dismissal is ignored when the session has flag 16; otherwise closing runs on the
            // main thread after 100 ms.
            if (current == null || (current.flags and 16) != 16) {
                CASHandler.main(100) {
                    dispatchClosed(ad)
                }
            }
        }
    }

    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // A load that finishes during this instance's own session is parked rather than
        // replacing the displayed content.
        if (ScreenAdBase.currentAd === this) {
            pendingContent = ad
            if (isDebugLogEnabled(2)) {
                debug(ad.sourceName + ": Saved as pending content during impression", 2)
            }
            return
        }
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * The pending showJob is cancelled once the mediation ad reports display for the current
     * session.
     */
    final override fun onAdShowed(ad: MediationAd) {
        if (this === ScreenAdBase.currentAd) {
            val current = session
            if (current != null) {
                showJob?.cancelJob()
                showJob = null
                // Callbacks and the show report happen only on the first successful mark of the
                // session and only when some callback is set.
                if (current.onShown(ad, this) && (contentCallback != null || adCallback != null)) {
                    CASHandler.main {
                        notifyShown(current)
                    }
                    // Report 9 carries the show mode and the session impression; when createReport
                    // returns null nothing is sent.
                    val report = MainAdManager.createReport(9, (request as ScreenAdRequest).casId)
                    if (report != null) {
                        report.writer.name("show_mode")
                        report.writer.value(if (autoShowMode) "A" else "M")
                        report.setImpression(current, null)
                        CASHandler.work(report)
                    }
                }
            }
        }
    }

    /**
     * The call is refused while displayed. Otherwise the instance leaves the auto-show list and
     * destroys any parked ad.
     */
    override fun destroyInstance() {
        if (ScreenAdBase.currentAd === this) {
            debug("The Destroy() call is ignored, the ad is still displayed", 3)
            return
        }
        super.destroyInstance()
        adCallback = null
        setAutoShowEnabled(false)
        try {
            pendingContent?.destroy()
            pendingContent = null
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Destroy pending content " + Log.getStackTraceString(e), 6)
        }
    }

    /** Called when the loader is bound to the main adapter of its CAS id. */
    open fun onAdapterAttached(mainAdapter: MainAdAdapter) {}

    /**
     * The subclass hook runs only after the base class has bound the loader.
     */
    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        onAdapterAttached(mainAdapter)
    }

    /**
     * Blocks the render registry until 10 s from now. currentAd is cleared before the callbacks,
     * so a callback that loads again is not rejected as "still displayed". setLoading(false) drops
     * the shown ad before an auto reload starts with flag 1.
     */
    open fun handleAdClosed(ad: MediationAd) {
        AppServices.renderRegistry.blockedUntil = System.currentTimeMillis() + 10000L
        ScreenAdBase.currentAd = null

        if (isDebugLogEnabled(3)) {
            debug(ad.sourceName + ": Closed", 3)
        }

        setLoading(false)
        try {
            session?.let {
                contentCallback?.onAdDismissed(it)
            }
            adCallback?.onClosed()
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("On Ad Dismissed " + Log.getStackTraceString(e), 6)
        }
        adCallback = null
        if (autoReload) {
            loadWithMode(null, 1)
        }
    }

    /**
     * Always runs on the main thread, even with a delay of 0.
     */
    fun showAfterDelay(delayMillis: Int, waitLock: Boolean) {
        CASHandler.main(delayMillis) {
            tryShow(waitLock)
        }
    }

    /**
     * @param wait wait a little longer once if the app is still paused
     */
    fun showAdInternal(wait: Boolean) {
        val adapter = MainAdManager.getAdapter((request as ScreenAdRequest).casId)
        val config = adapter?.config
        // The pause gate fails only when the foreground flag is set, the config does not turn the
        // check off, and the process is not in the foreground. With wait set it retries once after
        // 500 ms with wait false, so a second hit reports code 13.
        if (AppServices.foregroundState?.flag == true
            && (config == null || config.getBoolParameter("screenad_check_app_pause") != false)
            && !CASUtilities.isForegroundProcess(AppServices.contextHolder.application)
        ) {
            if (wait) {
                debug("Trying to wait a little longer since the screen is still locked", 3)
                showAfterDelay(500, false)
                return
            }
            return reportShowFailed(AdError(13), null)
        }

        // The connection check is skipped for unit labels starting with "Core" or when the config
        // turns it off.
        if (!(request as ScreenAdRequest).unitLabel.startsWith("Core")
            && (config == null || config.getBoolParameter("screenad_check_connection") != false)
            && !AppServices.network.isConnected()
        ) {
            return reportShowFailed(AdError.NO_CONNECTION, null)
        }

        val visibleAd = ScreenAdBase.currentAd
        val visibleContent = visibleAd?.content
        if (visibleAd != null && visibleContent != null) {
            // Another instance of a different format on display makes the request fail with code
            // 12 at once, but only when the config flag is true.
            val canSkip = visibleAd !== this
                    && (visibleAd.request as ScreenAdRequest).format != (request as ScreenAdRequest).format
                    && config?.getBoolParameter("screenad_break_impr_samef") == true
            if (canSkip) {
                return reportShowFailed(AdError(12), null)
            }

            // Example: with the default 50 s, a request before showStartTime + 50000 ms fails with
            // code 12, or is only logged when this instance is the visible one. A negative delay
            // never times out. After the timeout, another visible instance is failed with code 0
            // and this show goes on.
            val delay = MediationFactory[visibleContent.sourceId]
                .config
                .getIntParameter("screen_fail_after_sec", 50)
            val visibleTime = System.currentTimeMillis()

            if (delay < 0 || visibleTime < visibleAd.showStartTime + delay * 1000) {
                if (visibleAd === this) {
                    debug("Ad show requested, but a screen ad is still being displayed", 5)
                    return
                }
                return reportShowFailed(AdError(12), null)
            }
            val message = "Visible ads skipped after timeout: ${visibleTime - visibleAd.showStartTime}"
            if (visibleAd === this) {
                debug(message, 5)
            } else {
                visibleAd.onAdFailedToShow(visibleContent, AdError(0, message))
            }
        }

        // Without a loaded ad, this waits up to screenad_show_mct ms (default 500) for a cached ad
        // in the adapter registry entry for this format; a negative value turns the wait off.
        if (content == null && autoReload && config != null && adapter != null) {
            val format = (request as ScreenAdRequest).format

            val cache = adapter.registry[format.value]
            if (cache != null) {
                val maxWaitTime = config
                    .getIntParameter("screenad_show_mct", 500)
                if (maxWaitTime >= 0) {
                    try {
                        CASHandler.await(maxWaitTime) {
                            findCachedScreenAd(cache)
                        }?.let { it1 ->
                            setAd(it1)
                        }
                    } catch (e: Throwable) {
                        if (e is AssertionError) throw e
                        debug("Find ad in global cache " + Log.getStackTraceString(e), 6)
                    }
                }
            }
        }

        val ad = content
        if (ad == null) {
            // The error is NOT_READY when a network is available and NO_CONNECTION otherwise.
            return reportShowFailed(if (AppServices.network.isConnected()) AdError.NOT_READY else
                AdError.NO_CONNECTION, null)
        }
        // Marked as displayed before the type checks, so the failure paths below go through
        // onAdFailedToShow with ScreenAdBase.currentAd set to this instance.
        ScreenAdBase.currentAd = this

        if (ad !is MediationScreenAd) {
            return onAdFailedToShow(ad, AdError(
                0,
                "${ad::class} must implement ${MediationScreenAd::class.simpleName}"
            ))
        }

        val current = session ?: return onAdFailedToShow(ad, AdError(
            0, "Invalid state, session not created"))

        // This is set before showScreen, so other instances can measure the display time from the
        // moment the show is tried.
        showStartTime = System.currentTimeMillis()

        if (isDebugLogEnabled(2)) {
            debug(ad.sourceName + ": Try show", 2)
        }
        activityClass = AppServices.contextHolder.activityOrNull?.javaClass
        previousActivityClass = null

        // The listener is set before showScreen so that callbacks fired during showScreen reach
        // this instance.
        try {
            ad.setListener(this)
            ad.showScreen(this)
        } catch (e: Throwable) {
            return onAdFailedToShow(ad, AdShowException("Show exception", e))
        }

        // The timeout check is skipped when the session has flag 1. Its delay defaults to 4000 ms
        // when the adapter or config is missing.
        if ((current.flags and 1) != 1) {
            // Schedule a delayed check of the screen ad display
            val delay = MainAdManager.getAdapter((request as ScreenAdRequest).casId)?.config?.getIntParameter("screenad_break_dfs", 4000) ?: 4000
            ScreenAdHelper.scheduleImpressionTimeout(delay, 3, this)
        }
    }

    /**
     * adCallback is notified even when no session exists; the content callback needs one.
     */
    final override fun handleAdClicked(ad: MediationAd) {
        val current = session
        if (current != null) {
            contentCallback?.onAdClicked(current)
        }
        adCallback?.onClicked()
    }

    /**
     * Revenue goes to adCallback only when it also implements AdPaidCallback.
     */
    final override fun handleImpression(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
        (adCallback as? AdPaidCallback)?.onAdRevenuePaid(impression)
    }

    /**
     * Applies only to the displayed instance. For code 13, setLoading(false) is not called, so the
     * loaded ad is kept for another attempt.
     */
    final override fun handleFailedToShow(ad: MediationAd, error: AdError) {
        if (this === ScreenAdBase.currentAd) {
            ScreenAdBase.currentAd = null
            if (error.getCode() != 13) {
                setLoading(false)
            }
            reportShowFailed(error, ad)
            if (autoReload) {
                loadWithMode(null, 1)
            }
        }
    }

    /**
     * Logs the failure, notifies the callbacks unless auto show suppresses the code, then sets
     * adCallback to null and sends report 8.
     */
    fun reportShowFailed(error: AdError, ad: MediationAd?) {
        val message = "Show Failed: $error"
        if (ad != null) {
            if (isDebugLogEnabled(6)) {
                debug(ad.sourceName + ": " + message, 6)
            }
        } else {
            debug(message, 6)
        }

        // In auto show mode these errors are not passed to the callbacks
        if (!autoShowMode || error.getCode().let {
                it != 1 && it != 11 && it != 12 && it != 13
            }) {
            // Example: code 11 in manual mode reaches both callbacks, while in auto-show mode it
            // is only logged and reported.
            try {
                contentCallback?.onAdFailedToShow((request as ScreenAdRequest).format, error)
                adCallback?.onShowFailed(error.getMessage())
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                debug("On Ad Failed To Show " + Log.getStackTraceString(e), 6)
            }
        }

        // This runs even when the callbacks were skipped, so any show failure ends the callback
        // for that show.
        adCallback = null
        MainAdManager.createReport(8, (request as ScreenAdRequest).casId)?.let { report ->
            val errorCode = error.getCode()
            report.writer.name("error_code")
            report.writer.value(errorCode)
            report.writer.name("show_mode")
            report.writer.value(if (autoShowMode) "A" else "M")
            val current = session
            // The session is attached only when the failure came from a specific ad; otherwise
            // only the format is reported.
            if (ad != null && current != null) {
                report.setImpression(current, null)
            } else {
                report.setFormat((request as ScreenAdRequest).format)
            }

            CASHandler.work(report)
        }
    }

    /**
     * Any pending showJob is cancelled on every call, whether the state becomes loading or idle.
     */
    open fun setLoading(isLoading: Boolean) {
        showJob?.cancelJob()
        showJob = null
        loading = isLoading
        // Idle again: the shown (or failed) ad is let go, so the next load is accepted.
        if (!isLoading) {
            loaded = false
            clearAd(false)
        }
        // The dismiss listeners are emptied on a posted task only when idle and when no instance
        // at all is on display.
        if (!isLoading && ScreenAdBase.currentAd == null && dismissEvent.root != null) {
            CASHandler.post {
                CASUtils.clear(dismissEvent)
            }
        }
    }

    /**
     * Under the registry lock, the list is rotated once through its size. Cleared references and
     * this instance are dropped, and this instance is appended when enabled. The list therefore
     * holds this instance at most once, at the end.
     */
    fun setAutoShowEnabled(enable: Boolean) {
        if (enable != autoShowEnabled) {
            autoShowEnabled = enable
            debug("Set auto show enabled: $enable", 3)
            val renderers = AppServices.renderRegistry
            synchronized(renderers.lock) {
                repeat(renderers.screenAds.size) {
                    val reference = renderers.screenAds.removeFirst() as WeakReference<*>
                    val ad = reference.get() as ScreenAdBase?
                    if (ad != null && ad !== this) {
                        renderers.screenAds.add(reference)
                    }
                }
                if (enable) {
                    renderers.screenAds.add(WeakReference(this))
                }
            }
        }
    }

    /**
     * The checks run in order. A displayed instance fails with code 12. A loaded ad that has not
     * expired is announced again. A parked ad is promoted. Only otherwise does the base class
     * load.
     */
    final override fun loadWithMode(context: Context?, loadFlags: Int) {
        if (ScreenAdBase.currentAd === this) {
            debug("Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one.", 5)
            return notifyLoadFailed(AdError(12, "Ad load requested, but a screen ad is still being displayed"))
        }

        val loadedAd = content
        if (loadedAd != null && !loadedAd.isExpired) {
            debug("Ad load requested, but an ad is already ready to be shown.", 3)
            return onAdLoaded(loadedAd)
        }

        pendingContent?.let {
            pendingContent = null
            if (isDebugLogEnabled(2)) {
                debug(it.sourceName + ": Restore as pending content", 2)
            }
            // currentAd is not this instance here, so the parked ad goes on to the base class
            // handling.
            onAdLoadSuccess(request, it)
            return
        }
        super.loadWithMode(context, loadFlags)
    }

    /**
     * Report 7 is sent before any check. A positive delay before show fails with code 11.
     * Otherwise the show is posted with wait true, so the pause gate may retry once.
     */
    fun showAd(activity: Activity?, autoShow: Boolean) {
        if (activity != null) AppServices.attachContext(activity)

        autoShowMode = autoShow

        MainAdManager.createReport(7, (request as ScreenAdRequest).casId)?.let { report ->
            report.setFormat((request as ScreenAdRequest).format)
            report.writer.name("show_mode")
            report.writer.value(if (autoShowMode) "A" else "M")
            CASHandler.work(report)
        }

        val retryDelay = getDelayBeforeShow()
        if (retryDelay > 0) {
            debug("Ad will be available in ${retryDelay / 1000} seconds", 3)
            reportShowFailed(AdError(11), null)
            return
        }

        showAfterDelay(0, true)
    }
}
