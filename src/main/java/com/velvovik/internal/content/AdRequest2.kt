/*
 * Runs one ad request for one format through a mediation adapter. It resolves the adapter and unit
 * id, can initialize the adapter first, and then either collects bidding signals or creates and
 * runs a loader. The outcome goes back to a load or signal callback, each held only through a weak
 * reference. The result paths mostly detach the callback before calling it. If the callback is
 * gone, the request reports itself as completed to the main adapter's pending queue for the
 * format. The work runs on the main thread, the handler or the IO pool, chosen by per-source
 * config values.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.internal.CASUtils
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.http.HttpClientHelper
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.AdapterStatus
import com.velvovik.internal.mediation.MediationFactory
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import okhttp3.Request
import org.json.JSONException
import java.lang.ref.WeakReference
import kotlin.NotImplementedError

/**
 * Shared base for the concrete requests. Subclasses supply attachRequest and may narrow
 * isRequestValid. The forBannerAd, forScreenAd and forNativeAd casts only work when the subclass
 * also implements the matching request interface.
 */
internal abstract class AdRequest2(
    format: AdFormat,
    casId: String
) : AbstractAdRequest(casId),
    MediationAdUnitRequest,
    MediationInitAdCallback,
    MediationAdSignalRequest,
    MediationMutableAdUnitRequest,
    MediationAdContentRequest {

    /**
     * Price floor for the load; onAdLoaded copies it into an ad that reports a zero price.
     */
    private var floorValue = 0.0
    final override fun getFloor(): Double = floorValue
    final override fun setFloor(value: Double) {
        floorValue = value
    }

    /**
     * While this is null, createLoader may try the legacy agent path, and a floor-priced ad gets
     * revenue precision 2 instead of 1.
     */
    private var bidResponseValue: String? = null
    final override fun getBidResponse(): String? = bidResponseValue
    final override fun setBidResponse(value: String?) {
        bidResponseValue = value
    }

    /**
     * Filled by setSourceId or lazily by resolveAdapter; once it is set, resolveAdapter returns it
     * without looking at the unit again.
     */
    var adapter: MediationAdapterBase? = null
    private var formatValue: AdFormat = format
    final override fun getFormat(): AdFormat = formatValue
    fun setFormat(value: AdFormat) {
        formatValue = value
    }

    /**
     * Prefers the unit's source, then the adapter's config, and falls back to 0 when neither is
     * set.
     */
    final override fun getSourceId(): Int = unit?.sourceId ?: adapter?.config?.sourceId ?: 0

    /**
     * Weak holders keep the request from holding its callbacks alive; a collected callback reads
     * as null and is treated as lost.
     */
    val loadCallbackRef = WeakRefHolder<MediationAdLoadCallback>(null)
    val signalCallbackRef = WeakRefHolder<MediationAdSignalCallback>(null)

    /**
     * Empty means not resolved yet. ensureUnitId fills it, startLoadInternal returns early while
     * it is empty, and onAdLoaded uses it to pick the log level for a lost callback.
     */
    private var unitIdValue: String = ""
    final override fun getUnitId(): String = unitIdValue
    final override fun setUnitId(value: String) {
        unitIdValue = value
    }

    /**
     * Reads 'cas_placement' through getParameter, so a unit value wins over the request's own.
     */
    final override fun getPlacement(): String? = getParameter("cas_placement")?.toString()

    /**
     * Unit parameters take precedence; the base class lookup runs only when the unit is missing or
     * has no value for the key.
     */
    final override fun getParameter(key: String): Any? {
        unit?.getParameter(key)?.let { return it }
        return super.getParameter(key)
    }

    /**
     * A resolved unit id answers only the key 'id'. Other keys are read as '<format field>_<key>',
     * with 'mrec' appended for a medium rectangle when hidden optimization is requested and the
     * high-eCPM flag is off. For example, field F and key 'id' read 'F_id' or 'F_idmrec'. An empty
     * value counts as missing, and a required key then fails the request with code 10.
     */
    final override fun getUnitId(key: String, requiredValue: Boolean, hiddenOptimizationEnable: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }
        var field = format.field + "_" + key
        if (hiddenOptimizationEnable && !MainAdManager.HIGH_ECPM_OPTIMIZATION && format == AdFormat.MEDIUM_RECTANGLE) {
            field += "mrec"
        }

        getStrParameter(field)?.let {
            if (it.isNotEmpty()) return it
        }

        if (requiredValue) failMissingUnitId(key)
        return null
    }

    /**
     * The load callback's tag wins; otherwise the tag joins the format label with the adapter's
     * tag.
     */
    final override val logTag: String
        get() = getLoadCallback()?.logTag
            ?: "${format.label} > ${adapter?.logTag ?: "(Adapter not set)"}"

    /**
     * The callback is stored weakly, so the caller must keep its own reference until a result
     * arrives.
     */
    final override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        loadAdContent()
    }

    /**
     * Runs only while a load callback is alive. A missing callback, a missing adapter or an
     * unresolved unit id ends the call, and the failure has already been reported by then.
     */
    final override fun loadAdContent() {
        val callback = getLoadCallback() ?: run {
            debug("Callback lost due loading process", Log.ERROR)
            notifyFormatFailure()
            return
        }
        val adapter = resolveAdapter() ?: return
        if (!ensureUnitId(adapter.config)) return

        // When the main adapter finishes initialization for an auto-reloading controller that chose
        // its loader before it (notInitialized), the load restarts on the handler with a fresh
        // loader selection instead of loading directly.
        if (adapter is MainAdAdapter && callback is AdContentLoader && callback.autoReload &&
            callback.notInitialized
        ) {
            // The loader is chosen again and the callback restored, then the flow re-enters
            // through initAdapter.
            callback.debug("Restart load process after Main adapter initialized", Log.VERBOSE)
            CASHandler.post {
                callback.selectLoader(adapter)
                callback.reportLoadMode(adapter)
                setLoadCallback(callback)
                initAdapter()
            }
            return
        }
        // Anything thrown by the load becomes a failure, so it reaches the callback instead of the
        // dispatching thread.
        val action = Runnable {
            try {
                startLoadInternal(null)
            } catch (e: Throwable) {
                onFailure(AdShowException("Load source ad failed", e))
            }
        }
        // Bit mask of formats that must be loaded on the main thread
        val uiFormats = adapter.config.getIntParameter(
            "in_ui_load", when (adapter.config.sourceId) {
                // This is the default mask when the config has no 'in_ui_load' value. Sources 0, 9
                // and 28 put every format except native on the main thread, sources 2 and 26 every
                // format except ad views, and sources 10 and 74 every format; other sources
                // default to the IO pool.
                0, 9, 28 -> if (format == AdFormat.NATIVE) 0 else format.bit
                2, 26 -> if (format.isAdView) 0 else format.bit
                10, 74 -> format.bit
                else -> 0
            }
        )
        // Named infix 'and' binds tighter than '==', so this checks that all of the format's bits
        // are in the mask. A mask of 0 sends every format to the IO pool.
        if (uiFormats and format.bit == format.bit) {
            CASHandler.main(action)
        } else {
            CASHandler.postIO(action)
        }
    }

    /**
     * The callback is set again inside the action, so it is in place when the adapter reports. If
     * the callback is still alive after the adapter call returns, this request itself is posted as
     * a timeout task, after any earlier job is cancelled.
     */
    final override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        val adapter = resolveAdapter() ?: return
        val action = Runnable {
            setSignalCallback(callback)
            timestamp = System.currentTimeMillis()
            if (isDebugLogEnabled(Log.DEBUG)) {
                debug(
                    "Collect signals [$unitId; ${if (CASHandler.isMainThread()) "UI" else "BG"}]",
                    Log.DEBUG
                )
            }
            try {
                adapter.collectSignals(this)
                if (signalCallbackRef.ref?.get() != null) {
                    // Converts seconds to milliseconds; the default of 3 gives 3000 ms unless
                    // onSuccess cancels the job first.
                    val limitMs = adapter.config.getIntParameter("signal_timeout", 3) * 1000
                    cancelJob()
                    CASHandler.post(limitMs, this)
                }
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onFailure(AdShowException("Collect signals exception", e))
            }
        }
        // Signals run on the main thread when 'in_ui_signals' is 1, which is the default only for
        // source 10; otherwise they are posted to the handler.
        if (adapter.config.getIntParameter("in_ui_signals", if (adapter.config.sourceId == 10) 1 else 0) == 1)
            CASHandler.main(action) else CASHandler.post(action)
    }

    /**
     * A live signal callback takes the failure and the load path is skipped, so one call notifies
     * at most one callback. Exceptions from a callback are logged, except AssertionError, which is
     * rethrown.
     */
    final override fun onFailure(error: AdError) {
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            super.onFailure(error)
            setSignalCallback(null)
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Signal failure " + Log.getStackTraceString(e), Log.ERROR)
            }
            return
        }

        super.onFailure(error)
        val loadCallback = getLoadCallback() ?: run {
            debug("Ad load failure after request completed", Log.ERROR)
            notifyFormatFailure()
            return
        }
        // Error code 8 keeps the load callback registered, so a later result can still reach it;
        // any other code detaches it before notifying.
        if (error.code != 8) setLoadCallback(null)

        // A loss URL that still contains the unexpanded auction-loss macro is skipped; otherwise a
        // tracking request is sent with the user agent added.
        getParameter("cas_loss_url")?.toString()?.let { lossNoticeUrl ->
            if (!lossNoticeUrl.contains("\${AUCTION_LOSS}")) {
                debug("Loss notice on load content failed", Log.VERBOSE)
                val builder = Request.Builder().url(lossNoticeUrl)
                TrackingRequest(HttpClientHelper.addUserAgent(builder), this, 0).run()
            }
        }

        try {
            var cloneError = error
            // Code 10 errors are rewritten with the source name and a support hint, unless the
            // unit's source id is 33 or its label starts with 'Core'. The original message is kept
            // inside the new one.
            unit?.let { unit ->
                if (error.code == 10
                    && unit.source.sourceId != 33
                    && !unit.label.startsWith("Core")
                ) {
                    cloneError = AdError(
                        10,
                        "Invalid configuration ${unit.source.name}: ${error.message} Please contact support with CAS ID for assistance.",
                    )
                }
            }
            loadCallback.onAdLoadFailure(this, cloneError)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Load failure " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    /**
     * Cancels the timeout job first, then clears the signal callback before calling it, so a
     * duplicate result only logs a warning.
     */
    final override fun onSuccess(signalsData: String) {
        cancelJob()
        val callback = signalCallbackRef.ref?.get()
        if (callback != null) {
            setSignalCallback(null)
            if (isDebugLogEnabled(Log.DEBUG)) {
                debug("Signals [${getElapsedTime()} ms]: ${signalsData.replace('\n', ' ')}", Log.DEBUG)
            }
            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Signal success " + Log.getStackTraceString(e), Log.ERROR)
            }
        } else debug("Collect signals success but callback is lost", Log.WARN)
    }

    /**
     * When request is non-null, it is passed to onAdLoadSuccess in place of this one. With no live
     * callback the ad is destroyed at once and the request reports itself completed to the main
     * adapter's queue. An empty unit id logs this at debug level, and a set one as an error.
     */
    fun onAdLoaded(loadedAd: MediationAd, request: AdRequest2?) {
        cancelJob()
        applyAdDefaults(loadedAd)

        val callback = getLoadCallback()
        if (callback == null) {
            val level: Int
            val message: String
            if (unitId == "") {
                level = Log.DEBUG
                message = "The request was successful, but the loader has already been destroyed."
            } else {
                level = Log.ERROR
                message = "The ad content has been loaded, but the ad instance has been lost. Please make sure that destroy() is called for each created ad instance."
            }
            if (isDebugLogEnabled(level)) {
                debug("${loadedAd.sourceName}: $message", level)
            }
            try {
                loadedAd.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
            }
            notifyFormatFailure()
            return
        }

        (getParameter("cas_bid_crid") as? String)?.let {
            if (loadedAd.creativeId == null) loadedAd.creativeId = it
        }
        // Under the lock, request parameters are first copied into existing extras. Then an ad
        // without extras gets new ContentParams: labelled with the unit when the ad's source id
        // matches the unit's source, or as 'Lost' with the ad's own source otherwise. Bid ads skip
        // the second step.
        synchronized(lock) {
            parameters?.let { params ->
                if (params.isNotEmpty()) loadedAd.extras?.let { extras ->
                    for ((key, value) in params) extras.setParameter(key, value)
                }
            }
            unit?.let { unit ->
                if (loadedAd.extras == null && loadedAd !is MediationAdBid) {
                    val params = parameters
                    // Copied so that later changes to the request's parameters do not reach the
                    // ad.
                    val cleanConfig = if (params.isNullOrEmpty()) null else HashMap(params)
                    loadedAd.extras = if (unit.source.sourceId == loadedAd.sourceId)
                        ContentParams(cleanConfig, unit.label, "cas", unit.source)
                    else ContentParams(
                        cleanConfig, "Lost", "cas", MediationFactory.getOrCreate(loadedAd.sourceId)
                    )
                }
            }
        }
        // For example, an ad with costPerMille 0.0 on a request with floor 1.5 is priced 1.5, with
        // precision 2 when there is no bid response and 1 when there is. Ads whose precision is 0
        // keep their zero price.
        if (loadedAd.costPerMille == 0.0 && loadedAd.revenuePrecision != 0 && loadedAd !is MediationAdBid) {
            // The ad reported no price, so the request floor is used
            loadedAd.costPerMille = floor
            loadedAd.revenuePrecision = if (bidResponse == null) 2 else 1
        }

        if (isDebugLogEnabled(Log.DEBUG)) {
            val elapsedTime = getElapsedTime().run {
                // A negative elapsed time is shown as 'After timeout'.
                if (this < 0) "After timeout" else "$this ms"
            }
            debug(
                "${loadedAd.sourceName}: ${if (loadedAd is MediationAdBid) "Bid " else "Content loaded "}\$${
                    CASUtils.formatPrice(loadedAd.costPerMille)
                } [$elapsedTime]",
                Log.DEBUG
            )
        }

        // Detaching before notifying means a second onAdLoaded on this request finds no callback
        // and destroys its ad.
        setLoadCallback(null)
        callback.onAdLoadSuccess(request ?: this, loadedAd)
    }

    /**
     * Both init variants store the callback and then call initAdapter; onInitAdSuccess chooses
     * between signals and loading by which callback is still alive.
     */
    final override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initAdapter()
    }

    final override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initAdapter()
    }

    /**
     * A live signal callback takes priority, so a request that holds both callbacks collects
     * signals and does not load.
     */
    final override fun onInitAdSuccess() {
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            collectSignals(signalCallback)
        } else loadAdContent()
    }

    final override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * Source 33 binds the request to the manager's config, the main adapter found for casId, and
     * unit id 'Core', and skips the adapter comparison below.
     */
    final override fun setSourceId(sourceId: Int) {
        if (sourceId == 33) {
            unit = MainAdManager.config
            adapter = MainAdManager.findMainAdapter(casId)
            unitId = "Core"
            return
        }
        // Keep the current adapter when it already serves this source
        if (adapter?.config?.sourceId != sourceId) {
            // The old unit is dropped, so getParameter and getSourceId no longer read from it.
            unit = null
            adapter = MediationFactory.getOrCreate(sourceId).getAdapter(true)
        }
    }

    /** A bidder's request takes the auction request's parameters and, for a banner, its size. */
    fun setMainRequest(main: AdRequest2) {
        // Copies the map into a new HashMap, so later changes on either request do not affect the
        // other.
        main.parameters?.let { parameters = HashMap(it) }
        if (this is BannerAdRequest2 && main is MediationBannerAdRequest) adSize = main.adSize
    }

    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        // A null callback clears the holder instead of storing an empty weak reference.
        signalCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    fun getLoadCallback(): MediationAdLoadCallback? {
        return loadCallbackRef.ref?.get()
    }

    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    /**
     * Falls back to the unit's source adapter and caches it. With no unit the request fails with a
     * show exception; an OBSOLETE adapter fails it with code 7. In both cases null is returned and
     * the caller simply stops.
     */
    fun resolveAdapter(): MediationAdapterBase? {
        adapter?.let { return it }
        val resolvedAdapter = unit?.source?.getAdapter(true) ?: run {
            onFailure(AdShowException("Not set required info to load ad", Error()))
            return null
        }
        if (resolvedAdapter === AdapterStatus.OBSOLETE) {
            onFailure(AdError(7))
            return null
        }
        adapter = resolvedAdapter
        return resolvedAdapter
    }

    /**
     * This request is passed to prepareInitialization as the init callback, and a null init config
     * means nothing further happens here. Otherwise the adapter config adopts this unit if it has
     * none, and the request parameters are copied into the init config under the lock before
     * initialize runs.
     */
    fun initAdapter() {
        val adapter = resolveAdapter() ?: return
        if (!ensureUnitId(adapter.config)) return
        try {
            val initConfig = adapter.config.prepareInitialization(casId, this)
            if (initConfig != null) {
                if (adapter.config.unit == null) adapter.config.unit = unit
                synchronized(lock) {
                    parameters?.let { map ->
                        for ((key, value) in map) initConfig.setParameter(key, value)
                    }
                }
                initConfig.initialize()
            }
        } catch (e: Throwable) {
            onFailure(AdShowException("Initialize adapter exception", e))
        }
    }

    /**
     * Legacy agents are tried only for a MediationAdapter with a unit and no bid response.
     * NotImplementedError falls through silently and other errors are logged, and either way the
     * request-based loadAd is used. Format values 0 and 6 pass the banner request's size, and 5
     * passes a medium rectangle size.
     */
    @Throws(AdException::class, JSONException::class)
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        // A bid request asks the network for a bid instead of an ad.
        if (this is BidRequest) return fetchBid(adapter)
        if (adapter is MediationAdapter) {
            val unit = unit
            var agent: MediationAgent? = null
            // Legacy agent API is tried first when no bid response is set
            if (bidResponse == null && unit != null) try {
                agent = when (format.value) {
                    0, 6 -> adapter.initBanner(unit, (this as MediationBannerAdRequest).adSize)
                    1 -> adapter.initInterstitial(unit)
                    2 -> adapter.initRewarded(unit)
                    5 -> adapter.initBanner(unit, AdSize.MEDIUM_RECTANGLE)
                    else -> null
                }
            } catch (ignored: NotImplementedError) {
            } catch (e: Throwable) {
                debug("(Obsolete) Create agent failed " + Log.getStackTraceString(e), Log.DEBUG)
            }
            if (agent != null) return agent
        }

        // Each branch casts this request to the interface for its format value. If the subclass
        // lacks that interface, the cast throws, and startLoadInternal turns this into a failure.
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                // Unknown format values fail with code 10 and return no loader.
                failFormatNotImplemented()
                null
            }
        }
    }

    /**
     * Called by createContent on the new request, before the source request's fields are copied
     * into it.
     */
    abstract fun attachRequest(request: AdRequest2)

    /**
     * Accepts every request unless a subclass narrows it.
     */
    open fun isRequestValid(request: AdRequest2): Boolean {
        return true
    }

    /**
     * Finds or creates the LoadQueue for this format on the main adapter and reports this request
     * as completed, with the optional error and controller. Nothing happens when casId has no main
     * adapter.
     */
    fun notifyFormatFailure(controller: AdContentLoader? = null, error: AdError? = null) {
        MainAdManager.findMainAdapter(casId)?.let { adapter ->
            val list = adapter.pendingRequests[format.value]
                ?: LoadQueue().also {
                    adapter.pendingRequests[format.value] = it
                }
            list.onRequestCompleted(this, error, controller)
        }
    }

    fun createContent(): AdRequestBase {
        // Ad view and native formats get a BannerAdRequest2, all other formats a ScreenAdRequest.
        // The fields are copied after attachRequest, and the parameters are assigned under the
        // lock.
        val newRequest: AdRequestBase = if (format.isAdView || format == AdFormat.NATIVE) {
            BannerAdRequest2(format, casId)
        } else ScreenAdRequest(format, casId)
        newRequest.attachRequest(this)

        newRequest.unitId = unitId
        newRequest.unit = unit
        newRequest.adapter = adapter
        newRequest.bidResponse = bidResponse
        newRequest.floor = floor
        synchronized(lock) {
            newRequest.parameters = parameters
        }
        return newRequest
    }

    fun failFormatNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    fun failMissingUnitId(key: String) {
        // Units whose label ends in 'Bid' get a message that bidding units are not supported for
        // the format; either message fails with code 10.
        val reason = if (unitLabel.endsWith("Bid"))
            "${format.label} Unit for Bidding Ad not supported" else
            "Required ${format.label} Unit Id not set for key '$key'"
        onFailure(AdError(10, reason))
    }

    /**
     * Sources 2, 7, 13, 26, 31 and 33 use the unit label as unit id and always pass. Other sources
     * first try a network key, for example 'PlacementID' for source 1, then 'id', and fail naming
     * the network key. Source 3 has no network key, so only 'id' is tried and the failure names
     * 'id'.
     */
    fun ensureUnitId(sourceConfig: AdConfig): Boolean {
        if (unitId.isNotEmpty()) return true
        val sourceId = sourceConfig.sourceId
        val defaultKey = when (sourceId) {
            2, 7, 13, 26, 31, 33 -> null
            else -> "id"
        }
        if (defaultKey == null) {
            // Sources without a unit id key use the unit label
            unitId = unitLabel
            return true
        }
        val networkKey = when (sourceId) {
            0 -> "AdUnit"
            1, 4, 10 -> "PlacementID"
            5 -> "zoneID"
            else -> null
        }
        if (networkKey != null && hasUnitIdParam(sourceConfig, networkKey)) return true
        if (hasUnitIdParam(sourceConfig, defaultKey)) return true
        failMissingUnitId(networkKey ?: defaultKey)
        return false
    }

    /**
     * For a non-native format, a native unit is looked up first as '<format field>_<native
     * field>_<key>'. For ad views with key 'id' it is also looked up without the underscore before
     * the key. Any value found is turned into the unit id through toString.
     */
    fun hasUnitIdParam(sourceConfig: AdConfig, key: String): Boolean {
        var value: Any? = null

        if (format != AdFormat.NATIVE) {
            // A native unit configured for this format switches the request to native
            val parentName = format.field + "_" + AdFormat.NATIVE.field
            value = getParameter("${parentName}_$key")
            if (value == null && format.isAdView && key == "id") {
                value = getParameter("$parentName$key")
            }
            if (value != null) {
                // Switching to NATIVE here also changes the loadAd branch and the thread mask used
                // later for this request.
                format = AdFormat.NATIVE
            }
        }
        if (value == null) {
            var hidden = ""
            if (!MainAdManager.HIGH_ECPM_OPTIMIZATION && format == AdFormat.MEDIUM_RECTANGLE) {
                val separated = when (sourceConfig.sourceId) {
                    // 'uniq_mrec' defaults to 1 only for these sources; when it is 1, the medium
                    // rectangle key gets the 'mrec' suffix.
                    1, 5, 11, 14, 16, 22, 24, 73, 19, 20, 27, 28, 29 -> true
                    else -> false
                }
                hidden = if (sourceConfig.getIntParameter("uniq_mrec", if (separated) 1 else 0) == 1)
                    "mrec" else ""
            }
            value = getParameter("${format.field}_${key}$hidden")
        }
        if (value == null) return false
        unitId = value.toString()
        return true
    }

    /**
     * Each of these three casts throws ClassCastException when the subclass does not implement the
     * requested interface.
     */
    final override fun forBannerAd(): MediationBannerAdRequest {
        return this as MediationBannerAdRequest
    }

    final override fun forScreenAd(): MediationScreenAdRequest {
        return this as MediationScreenAdRequest
    }

    final override fun forNativeAd(): MediationNativeAdRequest {
        return this as MediationNativeAdRequest
    }

    /**
     * Fills an empty unit id from this request. An ad reporting source 33 is given the unit's
     * source id, or the adapter's when there is no unit.
     */
    fun applyAdDefaults(loadedAd: MediationAd) {
        if (loadedAd.unitId.isEmpty()) loadedAd.unitId = unitId
        if (loadedAd.sourceId == 33) {
            val unit = unit
            if (unit != null) {
                loadedAd.setSourceId(unit.source.sourceId)
            } else adapter?.let { loadedAd.setSourceId(it.config.sourceId) }
        }
    }

    /**
     * An empty unit id returns without reporting anything. A non-null agent is used as the loader
     * in place of createLoader. onAdLoadBegin is sent even when the loader is null.
     */
    fun startLoadInternal(agent: MediationAgent?) {
        if (unitId.isEmpty()) return
        if (getLoadCallback() == null) {
            debug("Callback lost due loading process", Log.ERROR)
            notifyFormatFailure()
            return
        }
        val adapter = resolveAdapter() ?: return
        // The debug line shows the floor, the thread, and at most the first 40 characters of the
        // bid response with newlines removed.
        if (isDebugLogEnabled(Log.DEBUG)) debug(
            "Load Ad [$unitId; \$${
                CASUtils.formatPrice(floor)
            }; ${if (CASHandler.isMainThread()) "UI" else "BG"}; ${
                bidResponse?.let { "${it.take(40).replace("\n", "")}..." } ?: ""
            }]", Log.DEBUG
        )
        // Resetting here makes the elapsed time in onAdLoaded count from loader creation.
        timestamp = System.currentTimeMillis()
        val loader: MediationAdLoader? = agent ?: try {
            createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(AdShowException("Adapter loader exception", e))
            return
        }

        getLoadCallback()?.onAdLoadBegin(this, loader)
        if (loader != null) {
            if (loader is MediationAd) applyAdDefaults(loader)
            if (loader is MediationAdLoaderWork) {
                try {
                    loader.loadAd(this)
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                    return
                } catch (e: Throwable) {
                    onFailure(AdShowException("Loader Work exception", e))
                    return
                }
            }
            // A loader can be both kinds: its work loadAd runs first, then loadAdUI is posted to
            // the main thread. A failure in the work step returns before the UI step is posted.
            if (loader is MediationAdLoaderUI) {
                CASHandler.main {
                    try {
                        // Skipped if the unit id was cleared before the main thread ran this.
                        if (unitId.isNotEmpty()) {
                            loader.loadAdUI(this)
                        }
                    } catch (e: ActivityNotFoundException) {
                        onFailure(AdError(0, "Required context (Activity) not found"))
                    } catch (e: Throwable) {
                        onFailure(AdShowException("Loader UI exception", e))
                    }
                }
            }
        }
    }

    protected fun finalize() {
    }
}
