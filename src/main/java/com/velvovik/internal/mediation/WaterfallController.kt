/*
 * Walks an ordered array of ad units as a Runnable, one unit per pass. Each run resumes at
 * unitIndex, skips units below the listener's priority or ones that ask to be skipped, and stops
 * once a unit's floor falls below the request floor. It then either reports a cached unit or
 * starts loading one unit and returns to wait. Load results arrive through insertAd, which
 * advances past a failed current unit and reposts the controller to CASHandler. When the walk
 * stops or runs out, finish parks unitIndex at the end, logs one status character per unit and
 * asks the listener to check completion.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal class WaterfallController(
    units: Array<MediationAdEntry>,
    autoStart: Boolean
) : Runnable, MediationAdStore {

    val units = units
    var listener: AdLoadController? = null

    /**
     * Starting at units.size means a run before unitIndex is lowered goes straight to finish.
     */
    var unitIndex = units.size
    /**
     * With -1 it is never updated; only a non-negative value tracks the unit that served a cached
     * ad.
     */
    var startIndex = if (autoStart) 0 else -1

    override val logTag: String
        get() = "${listener?.logTag ?: "Unlinked"} > Waterfall"

    override fun getAdCount(): Int = units.size

    init {
        for (i in units.indices) {
            // Each unit holds only a weak reference, so it does not keep the controller reachable.
            units[i].callbackRef.owner = WeakReference(this)
        }
    }

    override fun run() {
        val log: AdLoadController = listener ?: return
        val params = log.currentRequest

        if (params == null) {
            debug("Skipped with no load params", 3)
            finish(log)
            return
        }

        // Only requests whose unitId is not "Core" can be postponed, and a postponed run returns
        // without calling finish.
        if (params.unitId != "Core" && AppServices.isPostponed(this)) {
            debug("Request was postponed", 2)
            return
        }

        val maxFloor = log.requestFloor
        while (unitIndex < units.size) {
            val state = units[unitIndex]
            if (state.unitConfig.priority < log.priority) {
                unitIndex++
                continue
            }

            // With a positive request floor, the first unit priced below it ends the walk: for a
            // floor of 2.0, a unit at 1.5 breaks and goes to finish.
            if (maxFloor > 0 && state.request.floor < maxFloor) {
                debug("Skipped with floor ${maxFloor}", 3)
                break
            }

            // Status 10 marks a unit whose load is in progress
            if (state.status == 10) {
                return
            }

            if (state.shouldSkip()) {
                unitIndex++
                continue
            }

            // A cached ad that is still valid for the current params is reported, its floor is
            // applied and the walk ends. One that is no longer valid is destroyed, and the same
            // unit is loaded again below.
            if (state.isAdCached()) {
                if (params.isRequestValid(state.request)) {
                    log.notifyUnitEvent(state, this)
                    log.applyRequestFloor(state.request.floor)
                    if (startIndex >= 0) startIndex = unitIndex
                    break
                } else {
                    state.debug(
                        "The ad will be destroyed due to a change in the requested ad size.",
                        3
                    )
                    state.destroyAd()
                }
            }

            if (state.status != 10) {
                // The previous adapter and ad are cleared and the unit is marked as loading before
                // the request is attached and the adapter is started. The return leaves unitIndex
                // on this unit so insertAd can match its result.
                state.pendingAdapter = null
                state.ad = null
                state.status = 10
                state.request.attachRequest(params)
                state.request.setLoadCallback(state)
                state.request.initAdapter()
            }

            log.notifyUnitEvent(state, this)
            return
        }

        if (startIndex >= 0 && unitIndex >= units.size) {
            // Reset the start index once the waterfall is exhausted
            startIndex = 0
        }

        finish(log)
    }

    fun finish(log: AdLoadController) {
        // Parking unitIndex at the end makes later runs finish at once until the index is lowered
        // again.
        unitIndex = units.size

        if (isDebugLogEnabled(2) && units.isNotEmpty()) {
            val str = buildString {
                for (j in units) {
                    // In the log line '_' marks status 1 or 15, '~' a load in progress, '>' status
                    // 16, '+' a cached ad, '*' no pending adapter and '-' anything else; "+~*"
                    // thus reads cached, loading, no pending adapter.
                    val chr: Char = when (j.status) {
                        1, 15 -> '_'
                        10 -> '~'
                        16 -> '>'
                        else -> when {
                            j.isAdCached() -> '+'
                            j.pendingAdapter == null -> '*'
                            else -> '-'
                        }
                    }
                    append(chr)
                }
            }
            debug(str, 2)
        }

        log.checkCompletion()
    }

    override fun addAd(winner: MediationAdEntry) {

    }

    /**
     * Returns the first cached unit in array order, ignoring unitIndex, priority and floors.
     */
    fun findCachedUnit(): MediationAdEntry? {
        for (i in units.indices) {
            val unit = units[i]
            if (unit.isAdCached()) return unit
        }
        return null
    }

    override fun getAdAt(index: Int): MediationAdEntry = units[index]

    override fun replaceAd(winner: MediationAdEntry, newAd: MediationAdEntry?) {

    }

    override fun insertAd(task: MediationAdEntry, success: Boolean) {
        val log: AdLoadController = listener ?: return
        // The index is captured before any change, so the repost check below uses the position as
        // it was when the result arrived.
        val index = unitIndex
        if (success) {
            val ad = task.ad
            // A bid ad is not accepted here: it is destroyed, the unit records the error and the
            // listener is notified so the walk can continue.
            if (ad is MediationAdBid) {
                val error = AdError(
                    10,
                    "Bid Ad not supported in the processing"
                )

                val errorMessage = error.toString()
                if (task.isDebugLogEnabled(6)) {
                    task.debug("${ad.sourceName}: $errorMessage", 6)
                }
                task.destroyAd()
                task.handleError(error, true)

                // Resume current process
                log.notifyUnitEvent(task, this)
            } else {
                log.applyRequestFloor(task.request.floor)
            }
        } else if (index < units.size && units[index] === task) {
            unitIndex = index + 1
            log.notifyUnitEvent(task, this)
        }

        if (index < units.size) {
            // Load next unit after
            CASHandler.post(this)
        }
    }
}
