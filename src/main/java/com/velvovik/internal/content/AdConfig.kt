/*
 * Drives the start-up of one mediation adapter and fans the result out to queued init callbacks. A
 * caller uses requestInit to queue its callback and, if it gets this object back, calls
 * initialize, which prepares adapter settings, checks for a verification error and picks the
 * thread that performInit runs on. The adapter reports back through onSuccess or onFailure, and
 * these update initStatus and initError and drain initCallbacks. initStatus is 10 while a start is
 * in flight, 2 after success and 1 after failure. Some failures schedule restoreInit, which clears
 * the stored error so that a later request can try again.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.mediation.MediationInitBase
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class AdConfig : MediationInitBase(), MediationMutableInitAdRequest, Iterable<MediationSourceInfo> {

    /**
     * Holds the adapter. Every entry point reads it through the adapter getter and stops early
     * when the reference has been cleared.
     */
    @JvmField
    val adapterHolder = CallbackRef(null)
    /**
     * Callbacks waiting for the current start to finish. Each handler sets this to null before it
     * notifies the list, so no callback hears twice from one attempt.
     */
    @JvmField
    var initCallbacks: ArrayList<MediationInitAdCallback>? = null

    /**
     * Resolves the adapter again on every read. Callers copy it into a local before they test it.
     */
    val adapter: MediationAdapterBase?
        get() = adapterHolder.reference?.get() as MediationAdapterBase?

    val initTask: Runnable
        get() {
            // Builds a new wrapper on each access so that it can be posted to CASHandler.
            return Runnable {
                performInit()
            }
        }

    override fun getAppID(): String = appIdentifier

    /**
     * Debug logs are on only when internal logs are enabled and AppServices.logLevel is below 4.
     */
    override fun isDebugLogsEnabled(): Boolean = AppServices.isInternalLogsEnabled() && AppServices.logLevel < 4

    override fun getConfigurations(): Iterable<MediationSourceInfo> = this

    /**
     * When the adapter is gone, every waiting callback gets error code 0 and the method then
     * returns at the next step.
     */
    override fun initialize() {
        val adAdapter = adapter
        if (adAdapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            initCallbacks?.let {
                initCallbacks = null
                it.fastForEach { callback -> callback.onInitAdFailure(error) }
            }
        }
        val target = adapter ?: return

        // Marking the start as in flight makes a concurrent requestInit return null instead of
        // starting a second time.
        initStatus = 10
        initError = null
        // Adapters other than MainAdAdapter take their mediation config from the MainAdManager
        // registered under casId, which may be null.
        if (target !is MainAdAdapter) {
            val lastManager = MainAdManager.find(casId)
            applyMediationConfig(lastManager?.settings?.mediationConfig, null)
        }
        if (target is MediationAdapter) {
            for (config in this) {
                try {
                    // The first config that the iteration yields becomes current, and iterator()
                    // then uses its source typeId to pick units.
                    if (current == null) current = config
                    target.prepareSettings(config)
                } catch (t: Throwable) {
                    target.debug("Prepare settings failed ${Log.getStackTraceString(t)}", 5)
                }
            }

            // If verifyError throws, its text is treated as the error. Any non-empty value ends
            // the start with code 10 before initAds runs.
            val error = try {
                target.verifyError
            } catch (t: Throwable) {
                t.toString()
            }
            if (!error.isNullOrEmpty()) {
                onFailure(AdError(10, error))
                return
            }
        }
        // Ad types 4, 10 and 15 initialize on the UI thread unless overridden
        if (CASHandler.isMainThread()) {
            // in_ui_init decides the thread and defaults to 1 for ad types 4, 10 and 15. For
            // example, type 4 on the main thread runs at once, while type 5 on the main thread is
            // posted through CASHandler.post.
            if (getIntParameter("in_ui_init", if (adTypeId == 4 || adTypeId == 10 || adTypeId == 15) 1 else 0) == 1) {
                performInit()
                return
            }
            CASHandler.post(initTask)
        } else if (getIntParameter("in_ui_init", if (adTypeId == 4 || adTypeId == 10 || adTypeId == 15) 1 else 0) == 1) {
            // From a background thread, a UI start is sent with CASHandler.main. Otherwise the
            // start runs on the current thread.
            CASHandler.main(initTask)
        } else performInit()
    }

    /**
     * Calls initAds and arms a timeout when the adapter has not finished by the time the call
     * returns.
     */
    fun performInit() {
        val adAdapter = adapter
        if (adAdapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            initCallbacks?.let {
                initCallbacks = null
                it.fastForEach { callback -> callback.onInitAdFailure(error) }
            }
        }
        val target = adapter ?: return

        initStatus = 10
        // Stored so that elapsedTime() in onSuccess can report how long the start took.
        timestamp = System.currentTimeMillis()

        if (isDebugLogEnabled(3))
            debug(
                "Begin [${target.adapterVersion}; ${if (CASHandler.isMainThread()) "UI" else "BG"}; $appIdentifier]",
                3
            )

        try {
            target.initAds(this)
            // The timeout is armed only if initAds did not already report a result, and never for
            // MainAdAdapter or for units whose label starts with "Core".
            if (initStatus == 10 && target !is MainAdAdapter && !unitLabel.startsWith("Core")) {
                // init_timeout is read in seconds. The default of 8 gives a delay of 8000 ms.
                val timeout = getIntParameter("init_timeout", 8) * 1000

                // Clears any earlier pending job before this object is posted with the new delay.
                cancelJob()
                CASHandler.post(timeout, this)
            }
        } catch (e: ActivityNotFoundException) {
            // The adapter needs an Activity, so the start retries through dispatchInit, either on
            // the next resumed Activity or after 1000 ms if that cannot be queued.
            debug("Delayed to wait Activity", 3)
            val retry = Runnable { dispatchInit() }
            if (!AppServices.executeOnResumeActivity(retry))
                CASHandler.post(1000, retry)
        } catch (e: Throwable) {
            // A missing class is reported as code 10 "SDK Not Found". Any other throwable is
            // wrapped together with its cause.
            val throws = if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                AdError(10, "SDK Not Found")
            } else {
                AdShowException("Initialize exception", e)
            }
            onFailure(throws)
        }
    }

    /**
     * Applies the same in_ui_init thread choice as initialize but skips the settings and
     * verification steps. Only the Activity retry path uses it.
     */
    fun dispatchInit() {
        if (CASHandler.isMainThread()) {
            val inUI = getIntParameter(
                "in_ui_init", if (adTypeId == 4 || adTypeId == 10 || adTypeId == 15) 1 else 0
            ) == 1
            if (inUI) {
                performInit()
                return
            }
            CASHandler.post(initTask)
        } else {
            val inUI = getIntParameter(
                "in_ui_init", if (adTypeId == 4 || adTypeId == 10 || adTypeId == 15) 1 else 0
            ) == 1
            if (inUI) {
                CASHandler.main(initTask)
            } else performInit()
        }
    }

    fun scheduleRestore(delay: Int) {
        CASHandler.post(delay) {
            restoreInit()
        }
    }

    /**
     * Clearing initError and setting status 1 lets the next requestInit start again. Only a
     * MainAdAdapter that failed with code 9 restarts by itself, and it waits for the app to resume
     * if it is not resumed yet.
     */
    private fun restoreInit() {
        val error = initError
        if (error != null) {
            initError = null
            initStatus = 1
            debug("Initialization Restored", 3)
            if (adapter is MainAdAdapter && error.code == 9) {
                if (AppServices.lifecycle.isAppResumed()) {
                    performInit()
                } else AppServices.lifecycle.runOnApplicationLifecycle { performInit() }
            }
        }
    }

    /**
     * Cancels the pending timeout and records success, then checks that the adapter really reports
     * itself initialized.
     */
    override fun onSuccess() {
        val target = adapter ?: return
        if (isDebugLogEnabled(3)) {
            debug("Successes [${elapsedTime()} ms]", 3)
        }
        cancelJob()
        initStatus = 2
        initError = null
        // A success report from an adapter that is still not initialized is turned into a
        // NOT_INITIALIZED failure.
        if (!target.isInitialized()) {
            onFailure(AdError.NOT_INITIALIZED)
            return
        }
        initCallbacks?.let { callbacks ->
            initCallbacks = null

            // after_init_ms delays the success callbacks. The default is 500 ms for type 5, 2500
            // ms for type 24 while AppServices.appState is 1, and 0 otherwise, in which case they
            // run at once.
            val afterInit = getIntParameter("after_init_ms", when {
                adTypeId == 5 -> 500
                adTypeId == 24 && AppServices.appState == 1 -> 2500
                else -> 0
            })
            if (afterInit > 0) {
                CASHandler.post(afterInit) {
                    notifyInitSuccess(callbacks)
                }
            } else callbacks.fastForEach { it.onInitAdSuccess() }
        }
    }

    override fun onFailure(error: AdError) {
        super.onFailure(error)
        // For ad type 0 a timeout counts as success, and onSuccess then decides the final state.
        if (error == AdError.TIMEOUT && adTypeId == 0) {
            onSuccess()
            return
        }
        val target = adapter ?: return

        // The error is stored so that later requestInit calls fail at once until restoreInit
        // clears it.
        initStatus = 1
        initError = error
        initCallbacks?.let { callbacks ->
            initCallbacks = null
            callbacks.fastForEach { callback -> callback.onInitAdFailure(error) }
        }
        // Code 0 retries after 60000 ms and code 9 after 10000 ms. Code 8 lets the adapter react
        // to the timeout, rethrows an AssertionError and only logs any other throwable.
        when (error.code) {
            0 -> {
                scheduleRestore(delay = 60000)
            }
            8 -> {
                if (target is MediationAdapter) try {
                    target.onInitializeTimeout()
                } catch (e: AssertionError) {
                    throw e
                } catch (t: Throwable) {
                    debug("Timeout error ${Log.getStackTraceString(t)}", 6)
                }
            }
            9 -> scheduleRestore(delay = 10000)
        }
    }

    /**
     * Returns this only when the caller should go on to call initialize. Every other case returns
     * null after the callback has been answered or queued.
     */
    fun requestInit(casId: String, callback: MediationInitAdCallback?): AdConfig? {
        val target = adapter
        if (target == null) {
            callback?.onInitAdFailure(AdError(0, "Weak adapter lost"))
            return null
        } else if (target.isInitialized()) {
            callback?.onInitAdSuccess()
            return null
        }
        // A stored error fails the new caller at once, without queuing it or starting again.
        initError?.let {
            callback?.onInitAdFailure(it)
            return null
        }
        callback?.let { newCallback ->
            (initCallbacks ?: ArrayList<MediationInitAdCallback>().also {
                initCallbacks = it
            }).add(newCallback)
        }
        // While a start is in flight the callback stays queued for the running attempt, and no
        // second start is begun.
        if (initStatus == 10) {
            return null
        }
        // casId is recorded before returning, so that initialize and iterator() look up the
        // MainAdManager for this request.
        this.casId = casId
        return this
    }

    override fun iterator(): Iterator<MediationSourceInfo> {
        val casId = casId
        val finder = MainAdManager.find(casId)?.settings
        // The unit type comes from current once it is set and from adTypeId before that.
        return UnitIterator(finder?.mediationConfig, current?.source?.typeId ?: adTypeId)
    }

    override fun setAppID(value: String) {
        appIdentifier = value
    }

    /**
     * An empty app ID fails the start with code 10 and returns null, so callers must stop when the
     * result is null.
     */
    override fun requireAppID() : String? {
        appIdentifier.ifEmpty {
            onFailure(AdError(10, "App ID not configured"))
            return null
        }
        return appIdentifier
    }

    override fun migrate(status: Int) {
        adapter?.migrateToMediation(status)
    }

    /**
     * Used by the delayed success path so that the callback list captured at post time is the one
     * notified.
     */
    fun notifyInitSuccess(callbacks: kotlin.collections.ArrayList<com.velvovik.mediation.api.MediationInitAdCallback>) {
        callbacks.fastForEach { it.onInitAdSuccess() }
    }
}
