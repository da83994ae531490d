/*
 * Connects one MAX ad unit to a mediation load. startLoad either builds and starts a new request
 * or joins one still pending, and the MediationAdLoadCallback methods store the outcome and pass
 * it to the BaseBridge held in translator. A ReentrantLock keeps the updates to translator,
 * loadedAd and pendingRequest from interleaving between a callback and a new startLoad. Once MAX
 * has picked a winner, applyWinner either returns the ad this adapter delivered or disposes of the
 * losing one. A losing bid gets a loss notice, and any other losing ad is destroyed or parked once
 * in CoreAdapterManager for reuse.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.adapters.applovin.getAdNetworkId
import com.velvovik.adapters.applovin.toMAXError
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class CoreAdapter : MediationAdLoadCallback {

    private val stateLock = ReentrantLock()

    @Volatile
    private var translator: BaseBridge? = null

    @Volatile
    private var loadedAd: MediationAd? = null

    @Volatile
    private var loadError: MaxAdapterError? = null

    private var adLoader: MediationAdLoader? = null

    private var keepAdLoaded = false

    /**
     * While this is set, startLoad joins the in-flight load instead of building a new request.
     */
    @Volatile
    private var pendingRequest: MediationAdUnitRequest? = null

    override val logTag: String
        get() = translator?.logTag ?: "Bridge"

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        // Written without taking the lock; success and failure clear it again.
        adLoader = loader
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        stateLock.lock()
        adLoader = null
        loadedAd = ad
        val requester = translator
        if (requester == null) {
            stateLock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                debug("(D) Ad loaded but translator is null", 5)
            }
            return
        }

        // Floors of 0.011 or less skip this check. There is a 0.005 tolerance: with a floor of
        // 1.0, a CPM of 0.994 is rejected and 0.996 passes.
        if (requester.floor > 0.011 && ad.costPerMille < requester.floor - 0.005) {
            translator = null
            stateLock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                requester.debug("(D) Skip load ad bellow floor: ${requester.floor}", 2)
            }
            requester.notifyLoadFailed(MaxAdapterError.NO_FILL)
            return
        }
        // A bid is not the ad itself. Its content is loaded with a new request whose callback is
        // this adapter, so the real ad arrives through onAdLoadSuccess a second time.
        if (ad is MediationAdBid) {
            loadedAd = null
            val contentRequest = MediationAdFactory.buildRequest(ad, this, request)
            pendingRequest = contentRequest
            stateLock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                requester.debug("(D) Select loaded bid and try load ad content", 3)
            }
            try {
                ad.loadAdContent(contentRequest, 0.001, 5)
            } catch (e: Throwable) {
                // If another path has already cleared translator, the failure is not reported a
                // second time.
                val requester = translator ?: return
                pendingRequest = null
                translator = null
                requester.debug("Load ad content failed " + Log.getStackTraceString(e), 5)
                requester.notifyLoadFailed(MaxAdapterError.INTERNAL_ERROR)
            }
        } else {
            // The bridge keeps the ad in currentAd, where applyWinner and a later startLoad look
            // for it.
            requester.currentAd = ad
            loadedAd = null
            stateLock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && requester.isDebugLogEnabled(3)) {
                requester.debug("${ad.sourceName}: (D) Loaded ad content", 3)
            }
            requester.onAdLoadSuccess(request, ad)
        }
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // The error is converted before the lock is taken, and the bridge is notified after the
        // lock is released.
        val maxError = error.toMAXError()
        stateLock.lock()
        loadError = maxError
        pendingRequest = null
        adLoader = null
        val requester = translator
        translator = null
        stateLock.unlock()
        requester?.notifyLoadFailed(maxError!!)
    }

    fun getLoadError() = stateLock.withLock { loadError }

    /**
     * Called after the MAX auction. A non-null currentAd on the bridge means this adapter's ad
     * won, and that ad is returned. Otherwise null is returned and loadedAd, if present, is
     * disposed of as a loser.
     */
    fun applyWinner(unitId: String, winnerAd: MaxAd): MediationAd? {
        var winner: MediationAd? = translator?.currentAd
        if (winner != null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                translator?.debug("(D) Core adapter applied loaded ad to MAX for $unitId", 3)
            }
            translator = null
            return winner
        }
        translator = null
        winner = loadedAd
        if (winner == null) {
            loadError?.also {
                debug("Core adapter load error: ${it.message}", 3)
            } ?: run {
                debug("Core adapter not loading", 3)
            }
            return null
        }
        if (winner is MediationAdBid) {
            loadedAd = null
            try {
                // MAX revenue is per impression, so multiplying by 1000 gives a CPM: 0.0025
                // becomes 2.5, and a negative value is clamped to 0.
                val bidVal = max(winnerAd.revenue * 1000.0, 0.0)
                val biderName = getAdNetworkId(winnerAd)
                winner.noticeLoss(102, bidVal, biderName)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Notice loss ${Log.getStackTraceString(e)}", 6)
            }
        } else if (!keepAdLoaded && CoreAdapterManager.isEnabled) {
            // Delay destroy ad into next load request
            keepAdLoaded = true
            // Only the first non-bid loss is parked. keepAdLoaded stays true afterwards, so a
            // later loss goes to the destroy branch.
            CoreAdapterManager.keepAdForReuse(unitId, this, winner)
        } else {
            // This branch clears keepAdLoaded, so the next loss may park its ad again.
            loadedAd = null
            keepAdLoaded = false
            try {
                winner.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Destroy ad ${Log.getStackTraceString(e)}", 6)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled()) {
            debug("(D) Core adapter loss in MAX for $unitId", 3)
        }
        return null
    }

    /**
     * Reads the floor from the third-party placement id. "1,5" fails the first parse and gives 1.5
     * after the comma is replaced. A null or unparsable value returns null.
     */
    fun parseFloor(params: MaxAdapterResponseParameters): Double? {
        val floor = params.thirdPartyAdPlacementId
        return try {
            floor!!.toDouble()
        } catch (e: Throwable) {
            try {
                floor!!.replace(',', '.').toDouble()
            } catch (e: Throwable) {
                debug("Skip load with invalid floor: $floor", 5)
                null
            }
        }
    }

    /**
     * With a request pending, this call joins it. A previous bridge's currentAd is handed straight
     * to the new bridge, or a stored loadedAd is replayed through onAdLoadSuccess. If neither
     * exists, the new bridge waits for the pending callbacks.
     */
    fun startLoad(context: Context, requester: BaseBridge, params: MaxAdapterResponseParameters) {
        stateLock.lock()
        val previousTask = translator
        translator = requester
        val request = pendingRequest
        if (request != null) {
            if (previousTask != null) {
                val ad = previousTask.currentAd
                if (ad != null) {
                    previousTask.currentAd = null
                    stateLock.unlock()
                    requester.onAdLoadSuccess(request, ad)
                    return
                }
            }
            val loaded = loadedAd
            stateLock.unlock()
            if (loaded != null) {
                onAdLoadSuccess(request, loaded)
            }
            return
        }

        val newRequest = MediationAdFactory.buildRequest(requester.format)
        pendingRequest = newRequest
        stateLock.unlock()
        // cas_floor is applied only when it is a Double; a value of any other type is ignored.
        val floor = params.getLocalExtraParameters().get("cas_floor") as? Double
        if (floor != null) newRequest.setFloor(floor)
        newRequest.setSourceId(33)

        // with_waterfall defaults to 1, and any other value makes the request bid-only.
        val isWithWaterfall = params.customParameters.getInt("with_waterfall", 1) == 1
        if (!isWithWaterfall) {
            newRequest.setParameter("cas_mediation_bid_only", true)
        }
        if (requester.format.isAdView) {
            CoreAdapterManager.applyBannerSize(newRequest, params, context)
        } else if (requester.format == AdFormat.NATIVE) {
            CoreAdapterManager.applyRequestOptions(newRequest, params)
        }
        // Results come back to this adapter through the MediationAdLoadCallback methods.
        newRequest.initAndLoadAd(this)
    }
}
