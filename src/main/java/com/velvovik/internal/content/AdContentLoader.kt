/*
 * Runs one ad load for a request. loadAd checks state, picks a mediation unit through selectLoader
 * and hands the loader to a per-format LoadQueue. The mediation layer reports back through the
 * MediationAdLoadCallback methods. A success is passed to an AdLoadedTask on the main handler
 * after getLoadDelay. A failure is reported and may skip or penalize the failing unit and retry at
 * once, may schedule a growing automatic reload, and otherwise reaches onLoadFailed on the main
 * handler. The loading and loaded flags, the loadJob handle and loadMode are shared by all these
 * paths, so each new load, retry or callback cancels or checks the same state.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log

import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdServiceStarter
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.LoadErrorEvent
import com.velvovik.internal.mediation.AdapterStatus
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.content.screen.RewardedAd2

import java.lang.ref.WeakReference

/**
 * Subclasses supply onAdLoaded and onLoadFailed. context is kept only until loadAd passes it to
 * AppServices, and then it is cleared.
 */
internal abstract class AdContentLoader(
    @JvmField var context: Context?,
    @JvmField val request: AdRequestBase
) : MediationAdLoadCallback {

    /**
     * Handle of the pending delayed task, either the loaded callback or a retry. loadAd, both load
     * callbacks and both reload schedulers cancel it before going on.
     */
    @JvmField var loadJob: CASJob? = null
    /**
     * Counts automatic reloads scheduled since the last reset. It scales the reload delay, and
     * scheduling stops once it passes 50.
     */
    @JvmField var retryCount = 0
    /**
     * Set by loadAd and cleared by either load callback. Together with loaded it makes overlapping
     * loadAd calls return early.
     */
    @JvmField var loading = false
    /**
     * Set in this class only on success. It blocks further loadAd calls and automatic reloads.
     */
    @JvmField var loaded = false
    /**
     * Loader reported by onAdLoadBegin. Most failures destroy it when it is also a MediationAd.
     */
    @JvmField var currentLoader: MediationAdLoader? = null
    @JvmField var loadMode = 0

    /**
     * Automatic reload after a failure is on only for ad view formats, and only while the global
     * loading mode is not 5.
     */
    @JvmField var autoReload = request.format.isAdView()
            && CAS.settings.loadingMode != 5
    /**
     * Stays true until selectLoader sees an initialized adapter. Until then, each loadAd attaches
     * the context again, restarts services and selects the loader again.
     */
    @JvmField var notInitialized = true

    abstract fun onAdLoaded(ad: MediationAd)

    override val logTag: String
        get() = request.format.label

    final override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        // Kept so that a later failure can destroy the partly built ad.
        currentLoader = loader
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        debug(this, "Failed: $error", Log.WARN)
        var flags = 0
        loading = false
        // Error code 8 leaves currentLoader as it is. Every other code destroys it; an
        // AssertionError is rethrown and any other throwable is only logged.
        if (error.code != 8) {
            try {
                (currentLoader as? MediationAd)?.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(this, "On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
            }
            currentLoader = null
        }
        loadJob?.cancelJob()
        loadJob = null
        // Inside this method, request is the failing unit request from the parameter, and
        // thisRequest is this loader's own request.
        val thisRequest = this.request
        val adapter = MainAdManager.findAdapter(request.casId)
        val reports = adapter?.sources?.reports
        // The failure report in slot 1 is filled only when it exists: format, error code, elapsed
        // latency and the load mode letter. It is then queued on the worker.
        val overrideReport = reports?.reportFor(1)
        if (overrideReport != null) {
            overrideReport.setFormat(thisRequest.format)
            overrideReport.writer.name("error_code").value(error.code)
            val elapsed = thisRequest.getElapsedTime()
            overrideReport.writer.name("latency").value(elapsed)
            when (loadMode) {
                0 -> overrideReport.writer.name("load_mode")
                    .string("M")

                1 -> overrideReport.writer.name("load_mode")
                    .string("A")

                2 -> overrideReport.writer.name("load_mode")
                    .string("R")

                3 -> overrideReport.writer.name("load_mode")
                    .string("I")
            }
            CASHandler.work(overrideReport)
        }
        // The error code decides what happens next: reset the retry backoff, drop the unit and
        // reload, or set flags for a LoadErrorEvent.
        when (error.code) {
            1, 7 -> {
                // Resetting here makes the next automatic reload use the base delay. With the
                // default reload_delay_sec this is 1000 × 6 × 1 = 6000 ms.
                retryCount = 0
            }

            2, 6 -> {
                // With an AdRequest2 unit, codes 2 and 6 clear the selection and let
                // handleLoadError skip or penalize that unit and load again. No failure is
                // reported to the app on this path.
                val sourceInfo = (request as? AdRequest2)?.unit
                if (sourceInfo != null) {
                    val format = thisRequest.format
                    thisRequest.unit = null
                    thisRequest.adapter = null
                    thisRequest.bidResponse = null
                    CASHandler.post {
                        handleLoadError(sourceInfo, adapter, format, error, this)
                    }
                    return
                }
            }

            10 -> {
                // Flag 4 is set only when the failing unit's label starts with Core.
                if (request.unitLabel.startsWith("Core")) {
                    flags = 4
                }
            }

            8, 9 -> {
            }

            else -> {
                // For the remaining codes, the flag is 8 when the request holds a bid response, 16
                // for an AdShowException, and otherwise 0, which means no internal retry.
                flags = if (request.bidResponse != null) {
                    8
                } else if (error is AdShowException) {
                    16
                } else {
                    0
                }
            }
        }
        // A nonzero flag sends a LoadErrorEvent for the failed unit and reloads in mode 3 with the
        // selection cleared, so loadAd runs selectLoader again. loading was cleared above, so
        // loadAd does not refuse the reload as already in progress.
        if (flags != 0) {
            val sourceInfo = (request as? AdRequest2)?.unit
            if (sourceInfo != null) {
                // A Core unit with an invalid configuration is passed over, as handleLoadError does,
                // so the retry selects another unit instead of the same one again.
                if (flags == 4) adapter?.sources?.recordSource(thisRequest.format, sourceInfo)
                val task = LoadErrorEvent(
                    flags,
                    (request as AdRequest2).casId,
                    thisRequest.format,
                    sourceInfo,
                    error,
                )
                CASHandler.work(task)
                thisRequest.unit = null
                thisRequest.adapter = null
                thisRequest.bidResponse = null
                loadMode = 3
                postLoad()
                return
            }
        }
        if (autoReload) {
            scheduleAutoReload()
        }
        // Only failures that were not retried internally reach reportError and the app's failure
        // callback.
        reportError(error)
        notifyFailureOnMain(error)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()
        // A bid is loaded in two stages. The ad content is loaded with this loader as the
        // callback, so the content load comes back into onAdLoadSuccess or onAdLoadFailure. A
        // throw becomes an AdShowException, which gives flag 16 unless the request holds a bid
        // response.
        if (ad is MediationAdBid) {
            if (isDebugLogEnabled(this, Log.VERBOSE)) {
                debug(this, "${ad.sourceName}: Loaded bid, init load ad content", Log.VERBOSE)
            }
            (request as AdRequest2).attachRequest(this.request)
            val localRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(localRequest, 0.0, 33)
            } catch (e: Throwable) {
                val localError = AdShowException("Load ad content", e)
                onAdLoadFailure(localRequest, localError)
            }
            return
        }
        // A finished load no longer needs currentLoader, so a later failure will not destroy it.
        currentLoader = null
        loaded = true
        loading = false
        reportError(null)
        val delayMs = getLoadDelay()
        if (delayMs > 0) {
            debug(this, "Wait of loaded callback after $delayMs ms", Log.DEBUG)
        }
        // The weak reference lets the loader be collected if it is dropped before the delayed task
        // runs. The job is kept so that a new load can cancel it.
        val weakRef = WeakReference(this)
        loadJob = CASHandler.main(delayMs, AdLoadedTask(weakRef, ad))
    }

    /**
     * Delay in ms before the loaded callback. loadWithMode also uses it to hold back loads when it
     * exceeds 60000 ms.
     */
    open fun getLoadDelay(): Int = AppServices.loadDelayMs()

    /**
     * The load runs on the CASHandler worker, not on the caller's thread.
     */
    fun postLoad() {
        CASHandler.post { reloadAd(this) }
    }

    fun notifyFailureOnMain(error: AdError) {
        // The app's failure callback always runs on the main handler.
        CASHandler.main { notifyLoadFailed(error) }
    }

    fun scheduleAutoReload() {
        // retryCount runs from 1 to 51, so at most 51 reloads are scheduled in a row. The delay
        // grows linearly; with the default 6 s the reloads wait 6000, 12000 and 18000 ms, and so
        // on.
        if (retryCount > 50 || loaded) return
        retryCount++
        val adapter = MainAdManager.findAdapter(request.casId)
        val reloadDelayInSeconds =
            adapter?.config?.getIntParameter("reload_delay_sec", 6) ?: 6
        val reloadDelayInMillis = 1000 * reloadDelayInSeconds * retryCount
        if (loaded) return
        debug(this, "Wait of automatic load ad after $reloadDelayInMillis ms", Log.DEBUG)
        loadJob?.cancelJob()
        val weakRef = WeakReference(this)
        loadJob = CASHandler.post(reloadDelayInMillis, RetryRequestTask(weakRef))
    }

    open fun loadWithMode(context: Context?, mode: Int) {
        // Mode 5 is set while the failure callback is being delivered
        if (loadMode == 5) {
            debug(
                this,
                "Loading a new ad directly from the onAdFailedToLoad() callback is not supported. Please implement controlled retry logic to prevent continuous failed ad requests, especially in cases of poor or limited network connectivity.",
                Log.ERROR
            )
            return
        }
        loadMode = mode
        val delayMs = getLoadDelay()
        // A delay above one minute pushes the load back. With autoReload, a delay of 90000 ms
        // schedules a retry after 30000 ms. Otherwise the caller gets AdError(11), and the log
        // shows whole minutes, so 150000 ms prints 1.
        if (delayMs > 60000) {
            if (autoReload) {
                val delayToLaunch = delayMs - 60000
                if (loaded) return
                debug(this, "Wait of automatic load ad after $delayToLaunch ms", Log.DEBUG)
                loadJob?.cancelJob()
                val weakRef = WeakReference(this)
                loadJob = CASHandler.post(delayToLaunch, RetryRequestTask(weakRef))
                return
            } else {
                debug(
                    this,
                    "Load ad will be available in ${(delayMs - 60000) / 60000} minutes",
                    Log.DEBUG
                )
                notifyFailureOnMain(AdError(11))
                return
            }
        }
        // A null context keeps the previous one.
        if (context != null) {
            this.context = context
        }
        debug(this, "Load ad instance [Mode $mode]", Log.DEBUG)
        postLoad()
    }

    open fun loadAd(format: AdFormat) {
        if (loading || loaded) {
            val logger = this
            debug(logger, "Loading Ad in progress, please wait for the load response", Log.DEBUG)
            return
        }
        // An empty CAS ID fails at once through onAdLoadFailure with code 10, before any state
        // changes.
        if (request.casId.isEmpty()) {
            val error = AdError(
                10,
                "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` to set CAS ID for your application or `CAS.TEST_ID` to test integration."
            )
            onAdLoadFailure(request, error)
            return
        }
        loadJob?.cancelJob()
        loadJob = null
        loading = true
        val previousFormat = request.format
        setFormat(format)
        // A format change drops the chosen unit, so a unit for the new format is selected below.
        if (request.format != previousFormat) {
            request.unit = null
            request.unitId = ""
        }
        if (notInitialized) {
            context?.let { AppServices.attachContext(it) }
        }
        // The context is released once it is handed to AppServices. Later steps use the
        // application context instead.
        context = null
        val appContext = AppServices.contextService.appContext
        if (appContext == null) {
            val error = AdError("Application context not found")
            onAdLoadFailure(request, error)
            return
        }
        val adapter = MainAdManager.adapterFor(request.casId)
        // Services are started and a unit is selected on the first load, while the adapter is
        // uninitialized, and whenever a failure or a format change cleared the unit.
        if (notInitialized || request.unit == null) {
            if (format.isAdView() && request is MediationBannerAdRequest) {
                AdServiceStarter.startBanner(
                    AppServices.sdkContext(),
                    request as MediationBannerAdRequest
                )
            } else {
                AdServiceStarter.start(
                    AppServices.sdkContext(),
                    format.bit,
                    request.casId
                )
            }
            selectLoader(adapter)
        }
        if (adapter.initConfig == null) {
            debug(AppServices, "Ad load was called before CAS SDK initialization started", Log.WARN)
        }
        // One LoadQueue per format value, created on first use and shared by every loader of that
        // format on this adapter.
        val slot = adapter.slots[request.format.value] ?: run {
            val newSlot = LoadQueue()
            adapter.slots[request.format.value] = newSlot
            newSlot
        }
        slot.startLoad(this, adapter)
    }

    /** The format this load asks for (a rewarded ad's interstitial fallback pins its own). */
    open fun setFormat(format: AdFormat) {
        (request as AdRequest2).format = format
    }

    open fun selectLoader(mainAdapter: MainAdAdapter) {
        val inited = mainAdapter.isInitialized
        notInitialized = !inited
        // Before initialization the main source fills the slot and notInitialized stays true, so
        // the next loadAd selects again.
        if (!inited) {
            debug(this, "Ads has not been initialized yet", Log.DEBUG)
            request.unit = MainAdManager.mainSource
            request.adapter = mainAdapter
            request.unitId = "Main"
            return
        }
        // Takes the first core source for the format. If its adapter resolves to
        // AdapterStatus.INSTANCE, the source is recorded and the loop asks again. It ends only
        // when a core source has a usable adapter or none is left.
        selectCore@ while (true) {
            val sources = mainAdapter.sources
            var coreSource: MediationSourceInfo?
            synchronized(sources.lock) {
                coreSource = sources.firstCoreSource(this.request.format)
            }
            // With no core source, the loader uses a direct unit from selectDirectInfo if there is
            // one, and the main source otherwise.
            if (coreSource == null) {
                val directInfo = selectDirectInfo(sources.slot)
                if (directInfo != null) {
                    request.unit = directInfo
                    val natSource = directInfo.source
                    request.adapter = natSource.loadAdapter(true)
                    debug(this, "Select direct ${natSource.name} loader", Log.VERBOSE)
                } else {
                    request.unit = MainAdManager.mainSource
                    request.adapter = mainAdapter
                    request.unitId = "Main"
                }
                return
            }
            val coreSrc = coreSource!!.source
            val coreAdapter = coreSrc.loadAdapter(true)
            if (coreAdapter === AdapterStatus.INSTANCE) {
                val version = coreSource!!.source
                debug(
                    this,
                    "Ads configuration requires integration of ${version.name} adapter version ${version.version}. Please contact your account manager for support.",
                    Log.WARN
                )
                sources.recordSource(request.format, coreSource!!)
                continue
            }
            debug(this, "Select core ${coreSrc.name} loader", Log.DEBUG)
            val casID = this.request.casId
            MainAdManager.activeCasId = casID
            this.request.unit = coreSource
            this.request.adapter = coreAdapter
            this.request.unitId = ""
            // The chosen core adapter's config is set up for this format before the queue starts
            // loading.
            coreAdapter.config.configure(this.request.format, true)
            return
        }
    }

    /**
     * Writes the load mode to report slot 0 and is skipped while not initialized. A RewardedAd2
     * reports REWARDED even when setFormat changed its request format.
     */
    fun reportLoadMode(mainAdapter: MainAdAdapter) {
        if (notInitialized) {
            return
        }
        val format = if (this is RewardedAd2) AdFormat.REWARDED else request.format
        val report = mainAdapter.sources.reports.reportFor(0)
        if (report != null) {
            report.setFormat(format)
            when (loadMode) {
                0 -> report.writer.name("load_mode")
                    .string("M")

                1 -> report.writer.name("load_mode").string("A")
                2 -> report.writer.name("load_mode").string("R")
                3 -> report.writer.name("load_mode").string("I")
            }
            report.run()
        }
    }

    /**
     * The default offers no direct unit; subclasses may override it.
     */
    open fun selectDirectInfo(config: AdapterSlot): MediationSourceInfo? {
        return null
    }

    /**
     * Called with null on success and with the error on a reported failure.
     */
    open fun reportError(error: AdError?) {
        request.notifyFormatFailure(this, error)
    }

    /**
     * loadMode is reset to 0 only if the callback left it at 5. A load the callback started
     * through another path keeps its own mode.
     */
    fun notifyLoadFailed(error: AdError) {
        loadMode = 5
        try {
            onLoadFailed(error)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On Ad Failed " + Log.getStackTraceString(e), Log.ERROR)
        }
        if (loadMode == 5) {
            loadMode = 0
        }
    }

    abstract fun onLoadFailed(error: AdError)

    companion object {

        // Reloads with the request's current format.
        fun reloadAd(loader: AdContentLoader) {
            loader.loadAd(loader.request.format)
        }

        fun handleLoadError(
            sourceInfo: MediationSourceInfo,
            mainAdapter: MainAdAdapter?,
            format: AdFormat,
            error: AdError,
            loader: AdContentLoader
        ) {

            val sourceID = sourceInfo.label
            // A Core unit is recorded so that selectLoader passes it over. Any other unit with a
            // nonzero position is penalized in both the waterfall and the bidding lists of the
            // format's load controller.
            if (sourceID.startsWith("Core")) {
                val sources = mainAdapter?.sources
                if (sources != null) {
                    sources.recordSource(format, sourceInfo)
                }
            } else if (mainAdapter != null) {
                val loadController = mainAdapter.loadControllers[format.value]
                if (loadController != null) {
                    val priority = sourceInfo.source.position
                    if (priority != 0) {
                        val candidates = loadController.waterfall
                        loadController.penalizeUnits(candidates, priority, error)

                        val bids = loadController.bidding
                        loadController.penalizeUnits(bids, priority, error)
                    }
                }
            }
            // Mode 3 marks the reload as internal. loadAd is called directly because this method
            // already runs posted on the handler.
            loader.loadMode = 3
            loader.loadAd(format)
        }
    }
}
