/*
 * Connects a Google Mobile Ads mediation load to the CAS mediation loader and answers through
 * Google's load callback. Google calls loadAd with a configuration whose "label" parameter gives
 * the floor, and the bridge starts a CAS request with itself as listener, then receives
 * onAdLoadBegin, onAdLoadFailure or onAdLoadSuccess. A loaded bid is checked against the floor and
 * then loaded again for its content, while a plain ad is wrapped in a GoogleAdBridge and delivered
 * on the main thread. One ReentrantLock guards the shared load state, and Google callbacks are
 * taken out under it and invoked after release. takeAppliedAd hands out the delivered wrapper or
 * releases an ad that was loaded but never delivered.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.adapters.google.wrapper.NativeAdWrapper
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdError as CASError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback as GadLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import org.json.JSONObject
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max

/**
 * When adSize is non-null it is applied to every new request this bridge builds.
 */
internal class MediationLoadBridge(
    val index: Int,
    private val format: AdFormat,
    private var adSize: AdSize?
) : MediationAdLoadCallback, Serializable {

    /**
     * Stored floor minus 0.5, clamped to at least 0.01, or 0.0 before loadAd has stored a floor.
     * For example, a floor of 2.0 gives 1.5 and a floor of 0.3 gives 0.01.
     */
    val floorPrice: Double
        get() = floor?.let { max(it - 0.5, 0.01) } ?: 0.0

    /**
     * Guards the fields below; the code unlocks before calling into a Google callback.
     */
    private val lock = ReentrantLock()
    private var adLoader: MediationAdLoader? = null
    /**
     * Once set, each later loadAd fails at once with this error and takeAppliedAd returns null.
     */
    private var loadError: AdError? = null
    /**
     * Floor parsed by the latest loadAd; while null, a success report is answered with an internal
     * error.
     */
    private var floor: Double? = null
    /**
     * Ad that was loaded but not handed on: no waiting callback, missing floor or below floor.
     * loadAd replays it and takeAppliedAd releases it.
     */
    private var loadedAd: MediationAd? = null
    /**
     * Request in flight, either the first request or a bid's content request; while non-null,
     * loadAd reuses it instead of starting another.
     */
    private var adUnitRequest: MediationAdUnitRequest? = null
    /**
     * Set once an ad is delivered, after which loadAd refuses to load again.
     */
    private var adWrapper: GoogleAdBridge? = null
    /**
     * Callback of the current loadAd, cleared whenever the bridge answers it.
     */
    private var loadCallback: GadLoadCallback<Any, MediationAdCallback>? = null

    override val logTag: String
        get() = format.label + " > Bridge"

    override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        adLoader: MediationAdLoader?
    ) {
        // Kept only until success or failure, both of which clear it.
        this.adLoader = adLoader
    }

    override fun onAdLoadFailure(
        request: MediationAdUnitRequest,
        error: CASError
    ) {
        // Carries the CAS error code and message into a Google AdError.
        val gadError = AdError(
            error.code,
            error.message,
            "com.velvovik"
        )

        // Does not wait for the lock: the fields are written whether or not it was acquired, and
        // it is released only if acquired.
        val release = lock.tryLock()
        loadError = gadError
        adUnitRequest = null
        adLoader = null
        val callback = loadCallback
        loadCallback = null
        if (release) lock.unlock()

        // Called outside the lock; null when no loadAd is waiting.
        callback?.onFailure(gadError)
    }

    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        lock.lock()
        adLoader = null
        // Kept even when no callback waits, so a later loadAd can replay it through this method.
        loadedAd = ad
        val callback = loadCallback
        if (callback == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                debug("(D) Ad loaded but load callback is null", Log.WARN)
            return
        }
        val floor = floor
        if (floor == null) {
            loadCallback = null
            lock.unlock()
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        // Floor check with a 0.005 tolerance, skipped for floors at or below 0.011. With floor
        // 1.0, CPM 0.99 is under 0.995 and fails, while CPM 0.996 passes. A rejected ad stays in
        // loadedAd for takeAppliedAd.
        if (floor > 0.011 && ad.costPerMille < floor - 0.005) {
            loadCallback = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                debug("(D) Skip load ad bellow floor: $floor", Log.VERBOSE)
            callback.onFailure(RequestRegistry.internalError)
        } else {
            // A bid holds no content yet, so a content request is built with this bridge and the
            // original request. It is stored as adUnitRequest so loadAd does not start another
            // request meanwhile, and loadCallback is kept for the content result.
            if (ad is MediationAdBid) {
                loadedAd = null
                if (MediationAdFactory.isDevLogsEnabled)
                    debug("(D) Select loaded bid and try load ad content", Log.DEBUG)
                val contentRequest = MediationAdFactory.buildRequest(
                    ad,
                    this,
                    request
                )
                adUnitRequest = contentRequest
                lock.unlock()
                // If starting the content load throws, the waiting callback is failed and cleared.
                try {
                    ad.loadAdContent(contentRequest, 0.001, 0)
                } catch (t: Throwable) {
                    debug("Load ad content failed " + Log.getStackTraceString(t), Log.WARN)
                    adUnitRequest = null
                    loadCallback = null
                    callback.onFailure(RequestRegistry.internalError)
                }
                return
            }
            // The wrapper becomes the ad's listener, and the pending state is cleared before
            // unlocking, so from here on the wrapper owns the ad.
            val wrapper = GoogleAdBridge(format, ad)
            ad.setListener(wrapper)
            adWrapper = wrapper
            loadCallback = null
            loadedAd = null
            adUnitRequest = null
            lock.unlock()

            // Delivery runs on the main thread because it may create a view.
            CASHandler.main {
                deliverAd(request, wrapper, callback)
            }
        }
    }

    /**
     * Returns the delivered wrapper without clearing it, so repeated calls return the same one.
     * Otherwise a leftover bid gets noticeLoss with the stored floor (0.0 if none) and the given
     * reason, any other leftover ad is destroyed, and null is returned.
     */
    fun takeAppliedAd(reason: Int): GoogleAdBridge? {
        lock.lock()
        val wrapper = adWrapper
        if (wrapper != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                Log.i("CAS.AI_C", "(D) Core adapter applied ad to GAD")
            return wrapper
        }
        val ad = loadedAd
        if (ad == null) {
            lock.unlock()
            val error = loadError
            if (error != null) {
                Log.d("CAS.AI_C", "Core adapter load error: " + error.message)
                return null
            }
            Log.d("CAS.AI_C", "Core adapter not loading")
            return null
        }
        if (ad is MediationAdBid) {
            loadedAd = null
            lock.unlock()
            try {
                ad.noticeLoss(102, floor ?: 0.0, reason)
            } catch (tr: AssertionError) {
                throw tr
            } catch (t: Throwable) {
                debug("Notice loss " + Log.getStackTraceString(t), Log.ERROR)
            }
        } else {
            loadedAd = null
            lock.unlock()
            try {
                ad.destroy()
            } catch (t: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", t)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled)
            Log.d("CAS.AI_C", "(D) Core adapter loss in GAD")
        return null
    }

    fun loadAd(
        config: MediationAdConfiguration,
        callback: GadLoadCallback<Any, MediationAdCallback>
    ) {
        // Checks run in order: an applied wrapper, then a stored error, then the floor.
        lock.lock()
        val applied = adWrapper
        if (applied != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                debug("(D) Skip load with ad already applied in bridge", Log.DEBUG)
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        val floorError = loadError
        if (floorError != null) {
            lock.unlock()
            callback.onFailure(floorError)
            return
        }

        // Floor comes from the "label" server parameter; a null or unparseable value fails with
        // code 10.
        val labelFloor = config.serverParameters.getString("label")
        val floor = parseFloor(labelFloor)
        if (floor == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                debug("(D) Skip load with invalid floor: $labelFloor", Log.DEBUG)
            callback.onFailure(AdError(10, "Invalid floor: $labelFloor", "com.velvovik"))
            return
        }

        this.floor = floor
        loadCallback = callback

        // Null means nothing is in flight and a new request starts; otherwise the new callback
        // takes over the running request.
        val request = adUnitRequest
        if (request == null) {
            val newRequest: MediationMutableAdUnitRequest
            try {
                newRequest = MediationAdFactory.buildRequest(format)
            } catch (t: Throwable) {
                lock.unlock()
                loadCallback?.onFailure(RequestRegistry.internalError)
                return
            }
            lock.unlock()
            adUnitRequest = newRequest

            if (MediationAdFactory.isDevLogsEnabled)
                Log.v("CAS.AI_C", "(D) Load ad: " + RequestRegistry.bundleToJson(config.serverParameters))

            try {
                // "with_waterfall" defaults to 1 when missing, and any other value makes the
                // request bid only. Malformed JSON is logged and the load still proceeds.
                val parameter: String? = config.serverParameters.getString("parameter")
                if (parameter != null) {
                    val original = JSONObject(parameter)
                    if (original.optInt("with_waterfall", 1) != 1)
                        newRequest.setParameter("cas_mediation_bid_only", true)
                }
            } catch (t: Throwable) {
                Log.e("CAS.AI_C", "Parse parameters failed", t)
            }

            val adSize = adSize
            if (adSize != null)
                newRequest.setAdSize(adSize)

            // Native options are applied only when Google asks for a native ad.
            if (config is MediationNativeAdConfiguration)
                RequestRegistry.applyNativeOptions(newRequest, config)

            newRequest.setSourceId(33)

            // Passes this bridge as listener, so results arrive in the onAdLoad methods above.
            newRequest.initAndLoadAd(this)
        } else {
            // A stored ad is replayed through onAdLoadSuccess so that the new floor and callback
            // apply; without one, the running request answers later.
            val ad = loadedAd
            lock.unlock()
            if (ad != null) {
                onAdLoadSuccess(request, ad)
            }
        }
    }

    // Accepts both '.' and ',' as the decimal separator
    private fun parseFloor(value: String?): Double? {
        // A null value yields null, so loadAd fails with "Invalid floor".
        if (value == null) return null
        return try {
            value.toDouble()
        } catch (t: Throwable) {
            try {
                // Retry example: "1,25" fails the first parse and becomes 1.25 here, while "abc"
                // ends as null.
                value.replace(',', '.').toDouble()
            } catch (t: Throwable) {
                null
            }
        }
    }

    /**
     * Banner-type formats get a view created from the banner ad, forced visible and attached to
     * the wrapper; NATIVE is wrapped in NativeAdWrapper; others pass the wrapper as is. The
     * MediationAdCallback returned by Google goes to the wrapper, and a null return throws at the
     * non-null assertion.
     */
    private fun deliverAd(
        request: MediationAdUnitRequest,
        wrapper: GoogleAdBridge,
        callback: GadLoadCallback<Any, MediationAdCallback>
    ) {
        if (MediationAdFactory.isDevLogsEnabled) {
            val ad = wrapper.ad
            if (isDebugLogEnabled(Log.DEBUG))
                debug(ad.sourceName + ": (D) Loaded ad content", Log.DEBUG)
        }

        try {
            val adapterCallback = if (format.isAdView) {
                val wrapperView = (wrapper.ad as MediationBannerAd).createView(
                    request.forBannerAd(),
                    wrapper
                )
                if (wrapperView.visibility != View.VISIBLE)
                    wrapperView.visibility = View.VISIBLE
                wrapper.setView(wrapperView)
                callback.onSuccess(wrapper)
            } else if (request.format == AdFormat.NATIVE) {
                callback.onSuccess(NativeAdWrapper(request.context, wrapper))
            } else {
                callback.onSuccess(wrapper)
            }
            wrapper.setAdCallback(adapterCallback!!)
        } catch (t: Throwable) {
            val ad = wrapper.ad
            if (isDebugLogEnabled(Log.ERROR))
                debug(ad.sourceName + ": Create ad wrapper failed " + Log.getStackTraceString(t), Log.ERROR)
            callback.onFailure(RequestRegistry.internalError)
            wrapper.ad.destroy()
        }
    }
}
