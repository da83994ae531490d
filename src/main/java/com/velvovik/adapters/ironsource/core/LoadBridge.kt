/*
 * Lets several LevelPlay custom-adapter loads share one core mediation load for a single ad unit.
 * loadAd queues one PendingLoad per call, with at most 1 for view formats and 2 otherwise. It
 * starts a core request only when none is in flight; otherwise the new load waits for that
 * response or reuses a cached ad. onAdLoadSuccess gives the ad to the first queued load whose
 * floor it meets. A bid ad first loads its content with this bridge as callback, so success comes
 * back again with the content ad. A failure is remembered and makes every later loadAd fail at
 * once. The lock guards the queue and request state, and listeners are called after unlocking.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import java.util.concurrent.locks.ReentrantLock

internal class LoadBridge(
    private val format: AdFormat,
    private val adSize: AdSize?,
    private val floor: Double
) : MediationAdLoadCallback {

    @Volatile
    private var pendingRequest: MediationAdUnitRequest? = null

    @Volatile
    private var loadedAd: MediationAd? = null

    @Volatile
    private var lastError: AdError? = null

    @Volatile
    private var coreApplied = false

    private val lock = ReentrantLock()
    private var adLoader: MediationAdLoader? = null
    private var pendingLoads: ArrayDeque<PendingLoad> = ArrayDeque(2)

    override val logTag: String
        get() = format.label + " > Bridge"

    override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        adLoader = loader
    }

    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        lock.lock()
        adLoader = null
        loadedAd = ad
        val skippedRequests = ArrayList<PendingLoad>(pendingLoads.size)
        // This local shadows the field of the same name; the field is written below as
        // this.pendingRequest.
        var pendingRequest: PendingLoad? = null
        while (pendingLoads.isNotEmpty()) {
            val candidate = pendingLoads.removeFirst()
            if (candidate.isSkipped) continue
            // Floors of 0.011 or less are never skipped; otherwise there is a 0.005 tolerance.
            // Example: floor 1.0 skips an ad at 0.99 but accepts one at 0.996.
            if (candidate.floor > 0.011 && ad.costPerMille < candidate.floor - 0.005) {
                if (MediationAdFactory.isDevLogsEnabled) {
                    candidate.debug("(D) Skip load ad bellow floor", 2)
                }
                skippedRequests.add(candidate)
                continue
            }
            pendingRequest = candidate
            break
        }
        // No queued load accepts the price. loadedAd and this.pendingRequest stay set, so a later
        // loadAd with a lower floor replays this success with the cached ad.
        if (pendingRequest == null) {
            lock.unlock()
            failPending(skippedRequests)
            return
        }
        if (ad is MediationAdBid) {
            // The bid itself is not handed out. The chosen load goes back to the head of the queue
            // and waits for the content load to call this method again with the real ad.
            loadedAd = null
            pendingLoads.addFirst(pendingRequest)
            val coreRequest = MediationAdFactory.buildRequest(ad, this, request)
            this.pendingRequest = coreRequest

            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && pendingRequest.isDebugLogEnabled(3)) {
                pendingRequest.debug(ad.sourceName + ": (D) Select loaded bid and try load ad content", 3)
            }
            try {
                ad.loadAdContent(
                    coreRequest,
                    0.001,
                    14
                )
            } catch (e: Throwable) {
                // A synchronous throw is treated like an async failure, so the re-queued load also
                // fails.
                onAdLoadFailure(request, AdError(e.message))
            }
            failPending(skippedRequests)
            return
        }
        coreApplied = true
        this.pendingRequest = null

        lock.unlock()
        // The first eligible load gets the ad with core false, and every other non-skipped queued
        // load gets it with core true.
        notifyLoaded(pendingRequest, ad, core = false, request)
        while (pendingLoads.isNotEmpty()) {
            val removed = pendingLoads.removeFirst()
            if (!removed.isSkipped) {
                notifyLoaded(removed, ad, core = true, request)
            }
        }
        failPending(skippedRequests)
    }

    override fun onAdLoadFailure(
        request: MediationAdUnitRequest,
        error: AdError
    ) {
        lock.lock()
        lastError = error
        pendingRequest = null
        adLoader = null
        // The queue is swapped under the lock, so the old loads can be failed outside it while new
        // loads go to a fresh deque.
        val oldLoads = pendingLoads
        pendingLoads = ArrayDeque(2)

        lock.unlock()
        failPending(oldLoads)
    }

    private fun failPending(oldLoads: List<PendingLoad>) {
        for (pending in oldLoads) {
            pending.notifyFailed(AdError.NO_FILL)
        }
    }

    private fun notifyLoaded(
        pending: PendingLoad,
        ad: MediationAd,
        core: Boolean,
        request: MediationAdUnitRequest
    ) {
        if (MediationAdFactory.isDevLogsEnabled && pending.isDebugLogEnabled(3)) {
            pending.debug(ad.sourceName + ": (D) Loaded ad content", 3)
        }
        pending.setCore(core)
        if (format.isAdView) {
            // View formats are notified with the banner form of the core request.
            pending.notifyBannerLoaded(ad, request.forBannerAd())
        } else {
            pending.notifyLoaded(ad)
        }
    }

    /**
     * Returns the core ad that was loaded by this bridge, if any.
     */
    fun getLoadedAd(): MediationAd? = loadedAd

    fun noticeCoreLoss(costPerMille: Double, impressionDepth: Int) {
        // Once the ad has been delivered through onAdLoadSuccess, a loss report only logs.
        if (coreApplied) {
            debug("Loaded not core ad, but core applied to second place", 3)
            return
        }
        val core = loadedAd
        // Cleared before release, so the core ad is lost or destroyed at most once.
        loadedAd = null
        if (core == null) {
            val error = lastError
            if (error != null) {
                debug("Core adapter load error: " + error.message, 3)
            } else {
                debug("Core adapter not loading", 3)
            }
            return
        }
        try {
            // A bid gets a loss notice with the winning price; any other ad is destroyed.
            if (core is MediationAdBid) {
                core.noticeLoss(
                    102,
                    costPerMille,
                    impressionDepth
                )
            } else {
                core.destroy()
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Notice loss " + Log.getStackTraceString(e), 6)
        }
        if (MediationAdFactory.isDevLogsEnabled) {
            debug("(D) Core adapter loss", 2)
        }
    }

    fun loadAd(
        data: AdData,
        loader: IronSourceAdLoader,
        listener: AdapterAdListener
    ) {
        lock.lock()
        val pendingLimit = if (format.isAdView) 1 else 2
        // A new load evicts the oldest queued ones and detaches their listeners. Example: for a
        // view format a queued load is removed before the new one is added; for others a third
        // load evicts the first.
        while (pendingLoads.size >= pendingLimit) {
            val removed = pendingLoads.removeFirst()
            removed.setListener(null)
            if (MediationAdFactory.isDevLogsEnabled) {
                removed.debug("(D) Removed with timeout", 2)
            }
        }
        // Rejection checks run in this order: ad already applied, stored core error, then
        // unparseable instanceName floor.
        if (coreApplied) {
            lock.unlock()
            debug("Invalid load state. Skip load with ad already applied", 6)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                3,
                AdError.NO_FILL.message
            )
            return
        }
        val error = lastError
        if (error != null) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                error.code,
                error.message
            )
            return
        }
        val instanceFloor = parseFloor(AdapterRegistry.instance.getInstanceName(data))
        if (instanceFloor == null) {
            lock.unlock()
            debug("Skip load with invalid floor: " + AdapterRegistry.instance.getInstanceName(data), 5)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                10,
                "Invalid floor: ${AdapterRegistry.instance.getInstanceName(data)}"
            )
            return
        }
        val pendingLoad = PendingLoad(format, instanceFloor, listener)
        // The loader's translator is pointed at the new PendingLoad before it joins the queue.
        loader.translator = pendingLoad
        pendingLoads.add(pendingLoad)
        val startedRequest = pendingRequest
        // A core request already exists: a cached ad is offered again through onAdLoadSuccess,
        // otherwise this load waits for the running request.
        if (startedRequest != null) {
            val loadedAd = loadedAd
            lock.unlock()
            if (loadedAd != null) {
                onAdLoadSuccess(startedRequest, loadedAd)
            } else {
                if (MediationAdFactory.isDevLogsEnabled) {
                    pendingLoad.debug("(D) Wait to load response", 2)
                }
            }
            return
        }
        val request: MediationMutableAdUnitRequest
        try {
            request = MediationAdFactory.buildRequest(format)
        } catch (e: Throwable) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                e.message
            )
            return
        }
        // Stored before unlocking, so a concurrent loadAd waits on this request instead of
        // starting a second one.
        pendingRequest = request
        lock.unlock()
        adSize?.let { request.setAdSize(it) }
        request.setFloor(floor)
        if (MediationAdFactory.isDevLogsEnabled) {
            pendingLoad.debug("(D) Init and load core ad (size $adSize)", 3)
        }
        request.setSourceId(33)
        // This bridge is the callback, so results come back through onAdLoadSuccess or
        // onAdLoadFailure.
        request.initAndLoadAd(this)
    }

    /**
     * Accepts a dot or a comma as the decimal mark. Example: "1.25" gives 1.25, "1,25" is retried
     * as "1.25", and null or "abc" give null, which loadAd rejects.
     */
    private fun parseFloor(value: String?): Double? {
        if (value == null) return null
        try {
            return java.lang.Double.parseDouble(value)
        } catch (_: Throwable) {
            try {
                return java.lang.Double.parseDouble(value.replace(',', '.'))
            } catch (_: Throwable) {
                return null
            }
        }
    }
}
