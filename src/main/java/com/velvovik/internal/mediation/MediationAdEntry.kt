package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdRequest2
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError

/**
 * One unit of an auction: its network unit and request, the ad it loaded, and its state
 * (0 idle, 10 loading, 1 failed, 15 penalised, 16 skipped). It tells the controller that owns it
 * (a MediationAdStore held weakly in callbackRef) when its load ends.
 */
internal open class MediationAdEntry(
    @JvmField val sourceInfo: MediationSourceInfo,
    @JvmField val request: AdRequest2
) : DebugUnit, MediationAdLoadCallback {

    class UnitConfig(@JvmField val priority: Int)

    @JvmField var ad: MediationAd? = null
    @JvmField var pendingAd: MediationAd? = null
    @JvmField var pendingAdapter: MediationAdLoader? = null
    @JvmField var status = 0
    @JvmField var error: AdError? = null
    /** 0 none, else the unit waits out its penalty before loading again. */
    @JvmField var penalty = 0
    @JvmField var penaltyUntil = 0L

    val callbackRef = CallbackRef(null)
    val ownerRef: CallbackRef get() = callbackRef
    val unitConfig = UnitConfig(sourceInfo.lvl)

    val sourceId: Int
        @JvmName("entrySourceId")
        get() = ad?.sourceId ?: sourceInfo.sourceId
    val loadedAd: MediationAd? get() = ad
    val mediationAd: MediationAd? get() = ad
    var state: Int
        get() = status
        set(value) {
            status = value
        }
    val lastError: AdError? get() = error
    /**
     * Finished means not loading and either holding an ad, failed (1), or under penalty. The
     * shouldSkip call here may also end a penalty that is over.
     */
    val isFinished: Boolean get() = status != 10 && (ad != null || status == 1 || shouldSkip())

    override val logTag: String
        get() = "${request.format.label} > ${sourceInfo.identifier}"

    private val owner: com.velvovik.internal.mediation.MediationAdStore?
        get() = callbackRef.reference?.get() as? MediationAdStore

    open fun isAdCached(): Boolean {
        val current = ad ?: return false
        // An expired ad is destroyed by this check, so the unit is emptied as a side effect.
        if (current.isExpired) {
            debug("${current.sourceName}: Ad expired", Log.DEBUG)
            destroyAd()
            return false
        }
        return true
    }

    /** A penalised unit is skipped until its penalty time passes. */
    fun shouldSkip(): Boolean {
        if (penaltyUntil == 0L) return false
        // Once the time has passed, the penalty is cleared on this read. Status 15 goes back to 0,
        // but a status of 1 stays.
        if (System.currentTimeMillis() >= penaltyUntil) {
            penaltyUntil = 0L
            penalty = 0
            if (status == 15) status = 0
            return false
        }
        return true
    }

    /** Hands the won ad over to its content: the unit lets go of it, so the next load loads anew. */
    open fun getAd(): MediationAd? {
        val current = ad
        ad = null
        return current
    }

    open fun findCachedAd(): MediationAd? = if (isAdCached()) ad else null

    /** Seconds a failed unit waits before it loads again. */
    open fun getPenaltySeconds(): Int =
        sourceInfo.source.getAdapter(false).let { if (AdapterStatus.isMarker(it)) 0 else it.config.getIntParameter("penalty_sec", 0) }

    fun destroyAd() {
        // ad is cleared before destroy, so a throwing destroy still leaves the unit empty.
        val current = ad ?: return
        ad = null
        try {
            current.destroy()
        } catch (e: Throwable) {
            debug("Destroy ad failed: $e", Log.WARN)
        }
    }

    fun clearState() {
        status = 0
        error = null
    }

    open fun resetState() = clearState()

    open fun reset() {
        destroyAd()
        pendingAdapter = null
        clearState()
    }

    /**
     * A failed or penalised unit does not count as released.
     */
    fun isReleased(): Boolean = ad == null && status == 0

    fun isLossBlocked(): Boolean = penalty > 0

    /** Marks the unit failed; a penalty puts it aside for its penalty seconds. */
    fun setError(e: AdError, penalize: Boolean) {
        error = e
        status = 1
        if (penalize) {
            // With penalty_sec 30, the unit is skipped for 30 000 ms in state 15. With 0 it stays
            // at state 1.
            val seconds = getPenaltySeconds()
            if (seconds > 0) {
                penalty = seconds
                penaltyUntil = System.currentTimeMillis() + seconds * 1000L
                status = 15
            }
        }
    }

    fun handleError(e: AdError, penalize: Boolean) = setError(e, penalize)

    fun notifyError(e: AdError, penalize: Boolean) {
        setError(e, penalize)
        // The owner is held weakly. If it is gone, the result is not passed on.
        owner?.insertAd(this, false)
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        pendingAdapter = loader
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        pendingAdapter = null
        this.ad = ad
        status = 0
        error = null
        if (isDebugLogEnabledFor()) debug("${ad.sourceName}: Loaded", Log.DEBUG)
        owner?.insertAd(this, true)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        pendingAdapter = null
        debug("Failed: $error", Log.DEBUG)
        // A failure with error code 8 fails the unit without a penalty.
        setError(error, error.code != 8)
        owner?.insertAd(this, false)
    }

    private fun isDebugLogEnabledFor() = true
}
