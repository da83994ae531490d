/*
 * Runs one bidding round over a fixed set of units for an AdLoadController and serves as their
 * MediationAdStore. run validates the loader's current request, then reuses cached bids or starts
 * new ones sharing one auction id. Once run has finished and no unit has state 10, control passes
 * to the loader's waterfall, either directly or through insertAd. addAd and replaceAd spread the
 * winner's price to the other units as loss notices. Units hold only a weak reference back to the
 * controller.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.mediation.AdLoadController
import com.velvovik.internal.mediation.MediationAdEntry
import com.velvovik.internal.mediation.MediationAdStore
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.UUID

internal class BiddingController(
    @JvmField val units: Array<BidResult>,
    @JvmField var priority: Int
) : MediationAdStore, Runnable {

    @JvmField
    var running: Boolean = false

    @JvmField
    var loader: AdLoadController? = null

    init {
        // Each unit keeps only a weak reference back to this controller.
        for (adUnit in units) adUnit.ownerRef.ref = WeakReference(this)
    }

    override val logTag: String
        get() = (loader?.logTag ?: "Unlinked") + " > Bidding"

    /**
     * The first three checks end the round and go straight to the waterfall; a postponed flow
     * returns with running left as it was.
     */
    override fun run() {
        val loader = loader ?: return
        val request = loader.currentRequest ?: run {
            debug(this, "Skip with no load params", Log.DEBUG)
            running = false
            loader.requestWaterfall()
            return
        }
        if (units.isEmpty()) {
            debug(this, "Skip empty request", Log.VERBOSE)
            running = false
            loader.requestWaterfall()
            return
        }
        if (priority != loader.priority) {
            debug(this, "Skip low priority request", Log.VERBOSE)
            running = false
            loader.requestWaterfall()
            return
        }
        // Requests with unitId Core skip the postponement check.
        if (request.unitId != "Core" && AppServices.isPostponed(this)) {
            debug(this, "Flow was postponed", Log.VERBOSE)
            return
        }

        // Banner requests with adSizeId 3 only let units of format NATIVE take part.
        val thinBanner = request is MediationBannerAdRequest && request.adSizeId == 3
        // One auction id is shared by every bid started in this round.
        val auctionID = UUID.randomUUID().toString()

        for (unit in units) {
            if (unit.isFinished) continue

            if (thinBanner && unit.request.format != AdFormat.NATIVE) {
                debug(unit, "Skip as not intended for Thin banner size", Log.DEBUG)
                continue
            }

            // A cached bid that still suits the request is reported and its floor applied instead
            // of bidding again; one that no longer fits is reset and bids anew.
            if (unit.isAdCached()) {
                if (request.isRequestValid(unit.request)) {
                    if (unit.ad != null && isDebugLogEnabled(unit, Log.DEBUG)) {
                        val adName = unit.ad!!.sourceName
                        val message = "Cached Bid \$" + CASUtils.toDollars(unit.request.floor)
                        debug(unit, "$adName: $message", Log.DEBUG)
                    }
                    loader.notifyUnitEvent(unit, this)
                    loader.applyRequestFloor(unit.request.floor)
                    continue
                }
                debug(unit, "The ad will be destroyed due to a change in the requested ad size.", Log.DEBUG)
                unit.reset()
            }
            // New bids start from the loader's current request floor.
            unit.requestBid(request, auctionID, loader.requestFloor)
            loader.notifyUnitEvent(unit, this)
        }

        running = false

        // If a unit is still in state 10, the waterfall waits for insertAd to find the round
        // complete.
        if (isComplete()) loader.requestWaterfall()
    }

    /**
     * Picks the cached unit with the highest floor; on equal floors the later unit wins, so floors
     * 1.0, 1.5, 1.5 pick the third.
     */
    fun selectBest(): MediationAdEntry? {
        var winner: MediationAdEntry? = null
        for (unit in units) {
            if (!unit.isAdCached()) continue

            // Prefer better result
            if (winner == null || !(winner.request.floor > unit.request.floor)) {
                winner = unit
            }
        }
        return winner
    }

    fun isComplete(): Boolean {
        if (running) return false

        // If any unit running do waiting
        for (unit in units) if (unit.state == 10) return false
        return true
    }

    override fun getAdCount(): Int = units.size

    override fun getAdAt(index: Int): MediationAdEntry = units[index]

    /**
     * Every unit, the winner included, gets code 103 with the winner's floor and source id; each
     * unit's noticeLoss decides whether it applies.
     */
    override fun addAd(winner: MediationAdEntry) {
        // Notice to another bid loss from winner price
        val price = winner.request.floor
        val sourceID = winner.sourceId
        for (unit in units) unit.noticeLoss(103, price, sourceID)
    }

    /**
     * The winner's clearing price becomes the highest floor among the replacement and the other
     * cached units, defaulting to 0.0 and source 33; replacement 1.2 and a cached unit at 1.8 give
     * 1.8 and that unit's source id.
     */
    override fun replaceAd(winner: MediationAdEntry, replacement: MediationAdEntry?) {
        winner as BidResult
        val newFloor = replacement?.request?.floor ?: 0.0
        var price = newFloor
        var sourceId = replacement?.ad?.sourceId ?: 33

        // Notice to another bid loss from winner price
        for (unit in units) {
            if (unit === winner || !unit.isAdCached()) continue

            if (price < unit.request.floor) {
                price = unit.request.floor
                sourceId = unit.sourceId
            }
            // Each other cached unit is told it lost at the winner's floor.
            unit.noticeLoss(102, winner.request.floor, winner.sourceId)
        }
        winner.lossReason = sourceId
        winner.price = price
    }

    /**
     * Each loaded bid is reported and its floor applied; once the round is complete, the result is
     * posted to the handler rather than run inline.
     */
    override fun insertAd(task: MediationAdEntry, force: Boolean) {
        val loader = loader ?: return
        loader.notifyUnitEvent(task, this)
        loader.applyRequestFloor(task.request.floor)
        if (isComplete()) {
            CASHandler.post {
                notifyResult(loader, task)
            }
        }
    }

    companion object {
        @JvmStatic
        fun notifyResult(loader: AdLoadController, winner: MediationAdEntry) {
            loader.applyRequestFloor(winner.request.floor)
            loader.requestWaterfall()
        }
    }
}
