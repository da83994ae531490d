/*
 * Coordinates one ad load for a single format across a bidding controller and a waterfall
 * controller, then hands the winning ad or the strongest error to the current request. loadAd
 * stores the request and calls processRequest, which registers this object with both controllers
 * and posts them to CASHandler; in parallel mode the waterfall is started through requestWaterfall
 * instead. checkCompletion returns until bidding is complete and the waterfall index has reached
 * its unit count, then compares the best bid with the cached waterfall unit by floor. A positive
 * priority lets failed rounds restart through processRequest before onFailure is called, and
 * requestFloor tracks the highest floor seen during a round.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.bidding.BiddingController
import com.velvovik.internal.content.AdRequest2
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class AdLoadController(
    val format: AdFormat,
    val bidding: BiddingController,
    val waterfall: WaterfallController,
    var priority: Int,
    val sequential: Boolean
) : DebugUnit, MediationAdLoaderWork {

    /**
     * Set by loadAd and cleared when a round settles; processRequest does nothing while it is
     * null.
     */
    var currentRequest: AdRequest2? = null
    /**
     * True only when bidding has units and the request carries the cas_mediation_bid_only
     * parameter; the waterfall is then neither started nor considered as a winner.
     */
    var biddingOnly = false

    override val logTag: String
        get() = currentRequest?.logTag ?: format.label

    val loadTask = WeakRefHolder<AdRequest2>(null)

    /**
     * Only raised by applyRequestFloor, and reset to 0.0 in checkCompletion once both sources have
     * settled.
     */
    var requestFloor = 0.0

    /**
     * The cast requires an AdRequest2 and throws otherwise. The request's own floor is applied
     * first, so bid and cached floors can only raise it.
     */
    override fun loadAd(request: MediationAdUnitRequest) {
        request as AdRequest2
        applyRequestFloor(request.floor)
        biddingOnly = bidding.units.isNotEmpty() &&
                request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly) {
            debug("Request use Bidding Only mode", 3)
        }

        currentRequest = request
        processRequest()
    }

    /**
     * In bid-only or sequential mode the waterfall is not posted here, since processRequest starts
     * it for sequential mode. An index past the end restarts at half of startIndex, so startIndex
     * 6 begins at place 3.
     */
    fun requestWaterfall() {
        if (biddingOnly || sequential) {
            checkCompletion()
            return
        }
        waterfall.listener = this
        if (waterfall.unitIndex >= waterfall.units.size) {
            val startFromPlace = waterfall.startIndex / 2
            waterfall.unitIndex = startFromPlace
            waterfall.debug("Begin request from place $startFromPlace", 2)
        }
        CASHandler.post(waterfall)
    }

    fun processRequest() {
        if (currentRequest == null) return
        // A positive priority in bid-only mode is dropped to 0, so consumePriority will later
        // report no retry.
        if (priority > 0) {
            if (biddingOnly) {
                priority = 0
            } else {
                debug("Begin request with priority $priority", 2)
            }
        }

        // An already selected bid and an already cached waterfall unit lift requestFloor before
        // new loads begin.
        bidding.selectBest()?.let {
            applyRequestFloor(it.request.floor)
        }
        if (!biddingOnly) {
            waterfall.findCachedUnit()?.let {
                applyRequestFloor(it.request.floor)
            }
            if (sequential) {
                waterfall.listener = this
                if (waterfall.unitIndex >= waterfall.units.size) {
                    val startFromPlace = waterfall.startIndex / 2
                    waterfall.unitIndex = startFromPlace
                    waterfall.debug("Begin request from place $startFromPlace", 2)
                }
                CASHandler.post(waterfall)
            }
        }

        bidding.loader = this
        // Bidding is posted only when isComplete() is true, and running is set before posting.
        if (bidding.isComplete()) {
            bidding.debug("Begin request", 2)
            bidding.running = true
            CASHandler.post(bidding)
        }
    }

    /**
     * Returns while bidding is incomplete or, outside bid-only mode, while the waterfall index is
     * still below its unit count; a later call does the selection.
     */
    fun checkCompletion() {
        if (!bidding.isComplete()) {
            bidding.debug("Waiting for completion", 3)
            return
        }
        if (!biddingOnly && waterfall.unitIndex < waterfall.units.size) {
            waterfall.debug("Waiting for completion", 3)
            return
        }
        val currentRequest: AdRequest2? = currentRequest
        // Without a load callback the request is dropped and notifyFormatFailure is called with
        // nulls instead of onFailure.
        if (currentRequest?.getLoadCallback() == null) {
            debug("Ad Container is not exist", 3)
            this.currentRequest = null
            currentRequest?.notifyFormatFailure(null, null)
            return
        }

        var primary = bidding.selectBest()
        var secondary = if (biddingOnly) null else waterfall.findCachedUnit()
        var primaryStore: MediationAdStore = bidding
        var secondaryStore: MediationAdStore = waterfall

        // The waterfall wins when bidding has nothing or a lower floor
        if (primary == null || (secondary != null && secondary.request.floor > primary.request.floor)) {
            // With a bid floor of 1.2 and a cached waterfall floor of 1.5 the roles swap; equal
            // floors keep bidding as primary.
            val swap = primary
            primary = secondary
            secondary = swap
            primaryStore = waterfall
            secondaryStore = bidding
        }
        requestFloor = 0.0

        if (primary != null) {
            debug("Ads status: Loaded", 3)
            // A loaded result always ends retries, since consumePriority(true) sets priority to 0.
            consumePriority(true)
            val ad = primary.getAd()
            if (ad == null) {
                debug("Win unit return null from free ad", 6)
                // When the winner yields no ad, the whole selection runs again.
                checkCompletion()
                return
            }
            if (secondary != null) {
                val ad2 = secondary.loadedAd
                if (ad2 != null) {
                    if (secondaryStore.isDebugLogEnabled(3)) {
                        val price = ad2.sourceName + ": " +
                                "Loss with $" + CASUtils.formatPrice(secondary.request.floor)
                        secondaryStore.debug(price, 3)
                    }
                }
                // The winner is also added to the losing store before replaceAd is called on the
                // winning store with both entries.
                secondaryStore.addAd(primary)
            }
            if (primaryStore.isDebugLogEnabled(3)) {
                val price = ad.sourceName + ": " +
                        "Won with $" + CASUtils.formatPrice(ad.costPerMille)
                primaryStore.debug(price, 3)
            }
            primaryStore.replaceAd(primary, secondary)

            // Cleared before onAdLoaded; the callback receives the local copy.
            this.currentRequest = null

            // AssertionError is rethrown; any other throwable from the callback is logged at level
            // 6 and not propagated.
            try {
                currentRequest.onAdLoaded(ad, primary.request)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(
                    "On Load success callback failed " + Log.getStackTraceString(e),
                    6
                )
            }
        } else {
            // Starts at code 0 and keeps the unit error with the highest code, bidding first, then
            // waterfall; on a tie the first found stays, so codes 2, 3, 3 give the first 3.
            var status = AdError(0)

            var i = 0
            while (i < bidding.units.size) {
                val error = bidding.units[i++].error ?: continue
                if (status.code < error.code) status = error
            }

            i = 0
            while (i < waterfall.units.size) {
                val error = waterfall.units[i++].error ?: continue
                if (status.code < error.code) status = error
            }

            // While priority remains, a new round starts instead of reporting failure.
            if (consumePriority(false)) {
                processRequest()
            } else {
                if (isDebugLogEnabled(3)) {
                    debug("Ads status: $status", 3)
                }
                this.currentRequest?.let {
                    this.currentRequest = null
                    it.onFailure(status)
                }
            }
        }
    }

    fun applyRequestFloor(value: Double) {
        if (requestFloor < value) {
            requestFloor = value
            debug("Apply request floor $value", 2)
        }
    }

    /**
     * Every entry whose source index matches is cleared, given the error and reported as an event.
     */
    fun penalizeUnits(store: MediationAdStore, sourceIndex: Int, e: AdError) {
        val end = store.adCount
        var i = 0
        while (i < end) {
            val item = store.getAdAt(i++)
            if (item.sourceInfo.source.sourceIndex != sourceIndex) continue
            item.clearState()
            item.setError(e, true)
            notifyUnitEvent(item, store)
            item.debug("Ad Unit get penalty with error: $e", 5)
        }
    }

    /**
     * Sends 2 for waterfall entries and 1 for any other store; nothing happens when no handler is
     * registered.
     */
    fun notifyUnitEvent(unit: MediationAdEntry, handler: MediationAdStore) {
        val eventHandler = CallbackRef.eventHandlerRef
            ?.get() as MediationInternalEventHandler?
        eventHandler?.onEvent(
            unit,
            if (handler is WaterfallController) 2 else 1
        )
    }

    /**
     * Returns false once priority is 0 or less. A load or a value of 100 drops it to 0, else it
     * decrements; priority 2 allows two failed rounds to restart before the third failure is
     * reported. Reaching 0 resets a non-negative waterfall startIndex and stops bidding.
     */
    fun consumePriority(loaded: Boolean): Boolean {
        if (priority <= 0) return false
        if (loaded || priority == 100) {
            priority = 0
        } else {
            priority--
        }
        if (priority == 0) {
            if (waterfall.startIndex >= 0) {
                waterfall.startIndex = 0
            }
            bidding.running = false
        }
        return true
    }
}
