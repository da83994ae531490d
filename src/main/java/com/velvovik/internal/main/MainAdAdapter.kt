/*
 * Initialisation starts in initAds, which posts a GET of the configuration URL to the IO handler.
 * onReceiveHttpResponse either maps the reply to an error or passes it to applyConfiguration, and
 * then notifyInitialized hands one InitialConfiguration to the waiting listeners on the main
 * thread. applyConfiguration replaces settings, sets up each network's adapter, publishes
 * initConfig and fills loadControllers by format value. Loads only look up loadControllers, so a
 * load before a configuration has built its auction fails with NO_FILL. settings and initConfig
 * are volatile fields that the response path writes and other callers read.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.http.HttpResponse2
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.http.ResponseDispatchTask
import com.velvovik.internal.mediation.AdLoadController
import com.velvovik.internal.mediation.AdUnitFactory
import com.velvovik.internal.mediation.AdapterStatus
import com.velvovik.internal.mediation.MediationFactory
import com.velvovik.internal.mediation.MediationManagerImpl
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import okhttp3.Request
import org.json.JSONObject

/**
 * The mediation's own adapter for one CAS id. Its initialisation fetches the configuration from
 * the mediation server, makes the networks' adapters by class name and initialises them, and
 * builds an auction (AdLoadController) per format; its loads run that auction.
 */
internal class MainAdAdapter(val casId: String) : MediationAdapterBase(), HttpResponseListener {

    /** The server's settings: the units (mediationConfig), the min interstitial interval, the rest. */
    class RemoteSettings(
        @JvmField val mediationConfig: AdapterSlot?,
        @JvmField val interval: Int,
        @JvmField val remoteConfig: JSONObject?,
        @JvmField val country: String?,
    )

    /** The units the loaders pick a core source from, and the reports of the loads. */
    inner class Sources {
        val lock = Any()
        /**
         * Before any configuration this is an empty slot with seven null price rows and seven
         * zeros, so callers need no null check.
         */
        val slot: AdapterSlot get() = settings.mediationConfig ?: AdapterSlot(emptyList(), arrayOfNulls(7), IntArray(7), "", 0)
        /** The Core units passed over, per format. */
        private val failed = HashSet<Pair<AdFormat, MediationSourceInfo>>()
        val reports: Sources get() = this

        /**
         * A unit qualifies if its label starts with "Core", it is not passed over for this format,
         * and its predefined price at its position in sources is above 0; a missing row or index
         * counts as 0. For example, with Core A at price 0 and Core B at 1.5, this returns B, and
         * after recordSource(format, B) it returns null.
         */
        fun firstCoreSource(format: AdFormat): MediationSourceInfo? {
            val config = settings.mediationConfig ?: return null
            return config.sources.firstOrNull {
                it.label.startsWith("Core") && (format to it) !in failed &&
                        (config.predefinedPrices[format.value]?.getOrNull(config.sources.indexOf(it)) ?: 0f) > 0f
            }
        }

        /**
         * Nothing here removes entries, so a recorded unit stays excluded for that format as long
         * as this adapter lives.
         */
        fun recordSource(format: AdFormat, info: MediationSourceInfo) {
            failed.add(format to info)
        }

        /**
         * Null until this CAS id's adapter has initConfig and a server address is known, as
         * MainAdManager.createReport checks.
         */
        fun reportFor(code: Int): AnalyticsReport? = MainAdManager.createReport(code, casId)
    }

    /**
     * notifyInitialized delivers nothing while this or initListeners is null.
     */
    var manager: MediationManagerImpl? = null
    var initListeners: ArrayList<InitializationListener>? = null

    @Volatile
    var settings = RemoteSettings(null, 0, null, null)
        private set

    /** The server's answer once applied, else null. */
    @Volatile
    var initConfig: JSONObject? = null
        private set

    val sources = Sources()
    val controller = MediationController(this)
    val holder: MainAdAdapter get() = this
    val slot: AdapterSlot get() = sources.slot

    /** One load queue per format value. */
    val slots = arrayOfNulls<LoadQueue>(7)
    /**
     * The same array as slots, not a copy.
     */
    val pendingRequests: Array<LoadQueue?> get() = slots
    /** One auction per format value. */
    val loadControllers = arrayOfNulls<AdLoadController>(7)
    val registry: Array<AdLoadController?> get() = loadControllers

    /**
     * Uses id 33, the id AdapterRegistry gives its CAS source, and keeps only a weak reference to
     * this adapter in its own holder.
     */
    init {
        config.sourceId = 33
        config.adTypeId = 33
        config.casId = casId
        config.adapterHolder.reference = java.lang.ref.WeakReference(this)
        config.setParameter("init_timeout", 30)
    }

    override val logTag: String
        get() = "Main"

    override fun getAdapterVersion(): String = com.velvovik.sdk.android.BuildConfig.VERSION_NAME

    override fun getSDKVersion(): String = com.velvovik.sdk.android.BuildConfig.VERSION_NAME

    /**
     * Becomes true once applyConfiguration reaches the assignment of initConfig; a failure before
     * that leaves it false.
     */
    override fun isInitialized(): Boolean = initConfig != null

    /** Asks the server for the configuration of this CAS id. */
    override fun initAds(request: MediationInitAdRequest) {
        // Null when neither the system property nor the manifest meta-data gives a server address.
        val url = MainAdManager.configUrl(casId)
        if (url == null) {
            config.onFailure(AdError(10, "Mediation server address is not set"))
            notifyInitialized(config.initError?.message)
            return
        }
        debug("Request configuration $url", Log.DEBUG)
        // The reply comes back through onReceiveHttpResponse, since this adapter is the task's
        // listener.
        CASHandler.postIO(ResponseDispatchTask(Request.Builder().url(url).get(), this))
    }

    override fun onReceiveHttpResponse(response: HttpResponse2) {
        val json = response.toJsonObject()
        // The checks run in order, so a transport error wins over any status, and 404 is named an
        // unregistered id before the general non-200 case. A 200 body with an "error" key still
        // fails: status 500 gives code 0 "Server answered 500", while 200 with {"error":"x"} gives
        // code 10 "x".
        val error = when {
            response.error != null -> AdError(9, response.error.toString())
            response.statusCode == 404 -> AdError(10, "Not registered ID")
            response.statusCode != 200 || json == null -> AdError(0, "Server answered ${response.statusCode}")
            json.has("error") -> AdError(10, json.optString("error"))
            else -> null
        }
        if (error != null) {
            config.onFailure(error)
            notifyInitialized(error.message)
            return
        }
        try {
            // json cannot be null here, because the non-200-or-null case has already returned.
            applyConfiguration(json!!)
        } catch (e: Exception) {
            // Any exception while parsing or setting up adapters becomes code 0, and settings may
            // already have been replaced by then.
            config.onFailure(AdError(0, "Invalid configuration: $e"))
            notifyInitialized("Invalid configuration")
            return
        }
        // Success is reported only after the whole configuration has been applied.
        config.onSuccess()
        notifyInitialized(null)
        // The consent flow set on the builder is presented once the configuration is known.
        CASHandler.main { AppServices.consentManager.tryShowPending() }
    }

    private fun applyConfiguration(json: JSONObject) {
        val slot = AdapterSlot.parse(json)
        val remote = json.optJSONObject("settings")
        // interval falls back to -1 when "settings" or its "interval" is missing, and an empty
        // country becomes null.
        settings = RemoteSettings(slot, remote?.optInt("interval", -1) ?: -1, remote, json.optString("country").ifEmpty { null })
        MediationFactory.configureAdapters(json.optJSONArray("adapters"))
        // The consent manager hears of the services only when the answer carries "settings".
        if (remote != null) AppServices.consentManager.onServicesLoaded(ServiceConfig(ServiceConfig.Settings(remote)))
        // The privacy regulation of the user's region ("gdpr", "ccpa"), as the server tells it.
        AppServices.privacy.regulation = remote?.optString("regulation", "") ?: ""
        // With the consent platform known, the app's consent flow (withConsentFlow) is presented.
        AppServices.consentManager.tryShowPending()

        // Each network of the configuration: its adapter is made by class name and initialised.
        val initialized = HashSet<Int>()
        // initialized holds source ids, so a network with several units is set up once, from its
        // first unit.
        for (info in slot.sources) {
            val source = info.source
            if (!initialized.add(source.id)) continue
            val adapter = source.getAdapter(true)
            // A network whose adapter class or SDK can't be loaded is logged and left out, and the
            // rest still initialise.
            if (AdapterStatus.isMarker(adapter)) {
                debug("${source.name} adapter is not available: $adapter", Log.WARN)
                continue
            }
            // A unit already set as current is kept.
            if (adapter.config.current == null) adapter.config.current = info
            adapter.config.applyMediationConfig(slot, null)
            // requestInit may return null, and then this network is not initialised here.
            adapter.config.requestInit(casId, null)?.initialize()
        }
        // Set after the networks' setup and before the auctions below are built.
        initConfig = json
        for (format in AdFormat.values()) {
            // INLINE_BANNER, and any format without a predefined price row, gets no auction here.
            if (format == AdFormat.INLINE_BANNER) continue
            val prices = slot.predefinedPrices[format.value] ?: continue
            loadControllers[format.value] = AdUnitFactory.buildAdUnitGroup(format, casId, slot, prices)
        }
    }

    private fun notifyInitialized(error: String?) {
        // After a failure the next build of this CAS id asks the server again.
        if (error != null) {
            config.initError = null
            config.initStatus = 1
        }
        // Without a manager or listeners this returns early and initListeners is kept. Otherwise
        // the list is taken and cleared, so each listener is told at most once.
        val manager = manager ?: return
        val listeners = initListeners ?: return
        initListeners = null
        // Built on the calling thread before posting, so every listener gets the same snapshot.
        val result = InitialConfiguration(
            error, manager, settings.country,
            AppServices.privacy.isAppliesGDPR(), AppServices.consentManager.lastResult
        )
        CASHandler.main {
            for (listener in listeners) {
                // Each listener is guarded, so one that throws does not stop the rest.
                try {
                    listener.onCASInitialized(result)
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "From initialization listener", e)
                }
            }
        }
    }

    /**
     * Returns the format's shared AdLoadController as the loader; with none, the request fails
     * with NO_FILL at once and null is returned.
     */
    private fun auction(request: MediationAdUnitRequest): MediationAdLoader? {
        val controller = loadControllers[request.format.value]
        if (controller == null) {
            request.onFailure(AdError.NO_FILL)
            return null
        }
        return controller
    }

    /**
     * All five request types go through the same lookup by format value.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = auction(request)
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = auction(request)
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = auction(request)
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = auction(request)
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = auction(request)
}
