package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.velvovik.internal.consent.ConsentData
import com.velvovik.internal.consent.ConsentFlow2
import com.velvovik.internal.consent.ConsentManager
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The SDK's shared state: its context and the Activity on screen, logs, modes, the user's
 * privacy and consent, the device, and the app's return to the foreground (which shows the
 * return ads).
 */
internal object AppServices : DebugUnit {
    override val logTag: String
        get() = "Services"

    /** Logs at this level and above are written (android.util.Log levels). */
    @Volatile
    var logLevel = Log.INFO
        set(value) {
            field = value
            // Developer logs are on at DEBUG (3) or more verbose, such as VERBOSE (2).
            MediationAdFactory.isDevLogsEnabled = value <= Log.DEBUG
        }

    @JvmField
    val activityTracker = ActivityTracker()

    init {
        // Runs on the first access of AppServices, so the adapters' factory has a builder before
        // any adapter asks for one.
        MediationAdFactory.builder = com.velvovik.internal.mediation.MediationRequestBuilder
    }

    @JvmStatic
    val contextService: ActivityTracker get() = activityTracker
    val contextHolder: ActivityTracker get() = activityTracker
    val context: ActivityTracker get() = activityTracker
    val app: ActivityTracker get() = activityTracker

    @JvmStatic
    val logger: DebugUnit get() = this
    val instance: AppServices get() = this
    val debugSource: DebugUnit get() = this

    @Volatile private var testMode = false
    @Volatile private var debugMode = false

    /** 0 not started, 1 started, 6 in a second process. */
    @JvmField @Volatile var initStatus = 0
    @JvmField @Volatile var frameworkId: String? = null
    @JvmField val globalExtras = HashMap<String, String>()
    /** Bit 1: a consent flow with its own Activity runs at once instead of being posted. */
    @JvmField @Volatile var flags = 0
    /** 1 while the app is in the foreground. */
    @JvmField @Volatile var appState = 0
    @JvmField var installTime = 0L
    @JvmField var fallbackUid: String = ""
    @JvmField @Volatile var sessionDepth = 0
    @JvmField @Volatile var impressionDepth = 0
    var impDepth: Int
        get() = impressionDepth
        set(value) {
            impressionDepth = value
        }
    @JvmField @Volatile var revenueTotal = 0.0

    val consentManager = ConsentManager()
    val consentController: ConsentManager get() = consentManager
    val consent = ConsentData()
    val consentCache: ConsentData get() = consent
    val privacy = PrivacySettings()
    val privacySettings: PrivacySettings get() = privacy
    val consentSettings: PrivacySettings get() = privacy
    val targeting = Targeting()
    val adLog = AdLog()
    val lifecycle = Lifecycle()
    val renderRegistry = RenderRegistry()
    val screenRegistry: RenderRegistry get() = renderRegistry
    /** Set while the app was put in the background; checked when a screen ad shows. */
    var foregroundState: ForegroundState? = ForegroundState()
    val foreground: ForegroundState? get() = foregroundState
    val adDestroyer = AdDestroyer()

    /** Opens the privacy page for a tap on the SDK's AdChoices mark. */
    @JvmField
    val adChoicesTracker = AdChoicesTracker()
    val adRegistry: AdDestroyer get() = adDestroyer
    val consentService = ConsentService()

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    @JvmStatic
    fun setTestAdMode(enabled: Boolean) {
        testMode = enabled
        // Test mode can only lower the level to DEBUG. Turning it off does not restore the
        // previous level.
        if (enabled && logLevel > Log.DEBUG) logLevel = Log.DEBUG
    }

    fun isDebugMode(): Boolean = debugMode
    val isDebugEnabled: Boolean
        @JvmName("debugEnabledValue")
        get() = debugMode || logLevel <= Log.VERBOSE
    fun isDebugEnabled(): Boolean = isDebugEnabled
    fun isInternalLogsEnabled(): Boolean = debugMode
    fun isDemoMode(): Boolean = testMode
    fun isTestDevice(): Boolean = testMode
    /** The LastPage fallback may fill a format with no network units. */
    fun isEmptyAllowed(): Boolean = false
    fun isSingleTaskCheckEnabled(): Boolean = true
    fun isConsentDisabled(): Boolean = consentManager.consentPlatform == 0
    /** Loads wait while the app is not initialised in this process. */
    fun isPostponed(unit: Any): Boolean = initStatus == 6
    @JvmStatic
    fun isStopped(unit: Any): Boolean = initStatus == 6
    /** Milliseconds the next load waits: none unless the server asked the SDK to pause. */
    fun loadDelayMs(): Int = 0
    /** The least milliseconds before any interstitial may show: none unless the server holds ads back. */
    fun getMinDelay(): Int = 0

    /** Attaches the application; the SDK's services start on the first call. */
    @JvmStatic
    fun attachContext(context: Context) {
        activityTracker.attach(context)
        // Set only once, on the first attach.
        if (installTime == 0L) installTime = System.currentTimeMillis()
    }

    @JvmStatic
    fun initServices(context: Context) {
        attachContext(context)
        // Only 0 moves to 1; a status of 6 stays.
        if (initStatus == 0) initStatus = 1
        // Without an Application the consent keys are not read.
        val app = activityTracker.applicationOrNull ?: return
        // The IAB consent keys are read from the app's default preferences, now and on change.
        val preferences = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        preferences.registerOnSharedPreferenceChangeListener(consent)
        // Keys already stored are replayed, so consent reflects current values and not only later
        // changes.
        for (key in preferences.all.keys) consent.onSharedPreferenceChanged(preferences, key)
    }

    @JvmStatic
    fun sdkContext(): Context? = activityTracker.applicationOrNull
    /**
     * Throws IllegalStateException before a context is attached; sdkContext() returns null
     * instead.
     */
    val sdkContext: Context get() = activityTracker.application

    /** Runs the action when an Activity is resumed; false when none can be waited for. */
    fun executeOnResumeActivity(action: Runnable): Boolean {
        val activity = activityTracker.activityOrNull
        if (activity != null) {
            // With an Activity on screen, the action is posted to the main thread at once.
            CASHandler.main(action)
            return true
        }
        // With no Application there is no lifecycle to wait on.
        if (activityTracker.applicationOrNull == null) return false
        lifecycle.runOnApplicationLifecycle { action.run() }
        return true
    }

    /** Keeps the consent callback's owner until the posted delivery runs. */
    fun prepareCallback(owner: Any?) {
        consentService.owner = owner
    }

    @JvmStatic
    fun log(lvl: Int, unit: DebugUnit?, message: String) {
        // Messages below logLevel are dropped.
        if (lvl < logLevel) return
        val text = if (unit == null) message else "${unit.logTag}: $message"
        // The level is clamped to the range Log accepts, VERBOSE (2) to ASSERT (7).
        Log.println(lvl.coerceIn(Log.VERBOSE, Log.ASSERT), "CAS.AI", text)
    }

    fun reportUncaught(e: Throwable, thread: String) {
        Log.e("CAS.AI", "Uncaught error on $thread thread", e)
    }

    @JvmStatic
    fun reportError(e: Throwable, thread: String) {
        Log.e("CAS.AI", "Catched error on $thread thread", e)
    }

    /** Called by the activity tracker when the app comes back to the foreground. */
    internal fun onAppReturned(activity: Activity) {
        appState = 1
        // Counts returns to the foreground; the first launch does not increase it.
        sessionDepth++
        lifecycle.onResumed()
        renderRegistry.onAppReturned(activity)
    }

    internal fun onAppBackground() {
        appState = 0
        // Stays true until something clears it; the tracker resets it only for a new application.
        foregroundState?.flag = true
    }

    class ForegroundState {
        @JvmField @Volatile var flag = false
        /** Milliseconds in the foreground before the last resume, and when that resume was (elapsed realtime; 0 paused). */
        @JvmField @Volatile var timeInSession = 0L
        @JvmField @Volatile var resumeTime = 0L
    }

    /** Runs work once the app is resumed. */
    class Lifecycle {
        private val pending = ArrayList<() -> Unit>()

        fun isAppResumed(): Boolean = appState == 1

        fun runOnApplicationLifecycle(action: () -> Unit) {
            synchronized(pending) { pending.add(action) }
            // If the app is already resumed, the queue is flushed now, this action included.
            if (isAppResumed()) onResumed()
        }

        internal fun onResumed() {
            // The queue is copied and cleared under the lock. Actions added meanwhile wait for the
            // next resume, and each action is posted to the main thread on its own.
            val actions = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
            for (action in actions) CASHandler.main { action() }
        }
    }

    /**
     * The screen ads that show themselves when the app returns (return ads), and the time before
     * which none does (just after an ad closed).
     */
    class RenderRegistry {
        @JvmField val lock = Any()
        /**
         * Holds WeakReferences to ScreenAdBase. Any other entry, or one already collected, is
         * skipped.
         */
        @JvmField val screenAds = ArrayDeque<Any>()
        @JvmField @Volatile var blockedUntil = 0L
        /** Set by skipNextAppReturnAds: the next return shows nothing. */
        @JvmField @Volatile var skipNext = false

        internal fun onAppReturned(activity: Activity) {
            // skipNext holds for one return only.
            if (skipNext) {
                skipNext = false
                return
            }
            // blockedUntil is wall-clock time in milliseconds.
            if (System.currentTimeMillis() < blockedUntil) return
            // A snapshot is taken under the lock, so showAd runs outside it.
            val ads = synchronized(lock) { screenAds.mapNotNull { (it as? WeakReference<*>)?.get() as? ScreenAdBase } }
            for (ad in ads) {
                if (ad.autoShowEnabled) {
                    ad.showAd(activity, true)
                    // At most one ad shows per return: the first with auto-show enabled.
                    return
                }
            }
        }
    }

    /** Destroys the ads the SDK lets go. */
    class AdDestroyer {
        fun destroy(ad: MediationAd) {
            // Destroying always runs on the main thread, and a failure is logged instead of
            // thrown.
            CASHandler.main {
                try {
                    ad.destroy()
                } catch (e: Throwable) {
                    Log.w("CAS.AI", "Destroy ad failed", e)
                }
            }
        }

        fun release(ad: MediationAd) = destroy(ad)
    }

    /** Delivers a consent flow posted to the main thread. */
    class ConsentService {
        @Volatile var owner: Any? = null

        /** Runs the flow (target) now on the main thread; status bit 1 shows the UI, bit 2 retries. */
        fun deliverResult(target: Any?, status: Int, extra: Any?) {
            // The owner is released before the flow runs.
            owner = null
            val flow = target as? com.cleversolutions.ads.ConsentFlow ?: return
            val previous = flags
            // Bit 1 makes a flow with its own Activity run at once. The finally block restores the
            // previous flags even when showFlow throws.
            flags = flags or 1
            try {
                consentManager.showFlow(flow, status and 1 == 1, status and 2 == 2)
            } finally {
                flags = previous
            }
        }
    }

    /** The user's privacy as the app, the consent flow and the IAB keys tell it. */
    class PrivacySettings : com.velvovik.mediation.MediationUserPrivacy {
        /** The consent the app or the dialog gave: null unknown. */
        @Volatile var userConsent: Boolean? = null
        @Volatile var ccpaOptOut: Boolean? = null
        @Volatile var taggedForChildren: Boolean? = null
        /** "gdpr", "ccpa" or "" as the user's region gives. */
        @Volatile var regulation: String = ""
        @Volatile var waitingConsent = false
        /** 1 while the user limits ad tracking: bid requests then carry no user or device id. */
        val trackingState: Int get() = info.lmt

        /**
         * Consent from the IAB keys takes precedence over the app's own value; the network is not
         * considered.
         */
        override fun hasConsent(network: Int): Boolean? = consent.resolveGdprConsent() ?: userConsent
        override fun isOptOutSaleUS(): Boolean? = ccpaOptOut
        override fun isAppliesCOPPA(): Boolean? = taggedForChildren
        /**
         * gdprApplies from the IAB keys wins; without it, the region decides.
         */
        override fun isAppliesGDPR(): Boolean = consent.gdprApplies ?: (regulation == "gdpr")
        override fun isAppliesUSPrivacy(): Boolean = regulation == "ccpa"
        override fun getUsPrivacyStandard(): String? = if (regulation == "ccpa") "ccpa" else null
        fun isUnderAgeOfConsent(): Boolean = taggedForChildren == true
        fun isSkipEnabled(): Boolean = true
        fun isConsentNotRequired(): Boolean = !isAppliesGDPR() && !isAppliesUSPrivacy()
        fun isWaitingConsent(): Boolean = waitingConsent
        fun isChildDirected(): Boolean = taggedForChildren == true
        /** The IAB US privacy string: the stored one, else built from the app's opt-out. */
        fun getUSPrivacyString(): String? = consent.uspString ?: ccpaOptOut?.let { if (it) "1YYN" else "1YNN" }
        /**
         * The status a platform's result ends the flow with: the dialog's accept (1) and decline (2)
         * are stored as the user's consent and end as obtained (3); other statuses are kept.
         */
        fun resolvePlatform(status: Int): Int = when (status) {
            1 -> {
                userConsent = true
                3
            }
            2 -> {
                userConsent = false
                3
            }
            else -> status
        }
    }

    /** What the networks are told of the app and device. */
    class Targeting : MediationTargeting {
        private val app get() = activityTracker.applicationOrNull
        override val userId: String get() = CAS.targetingOptions.userID
        override val carrierName: String get() = ""
        /**
         * isO3Country throws when the locale has no three-letter code; an empty string is returned
         * then.
         */
        override val countryIso3: String get() = try { Locale.getDefault().isO3Country } catch (e: Exception) { "" }
        override val appName: String get() = app?.applicationInfo?.loadLabel(app!!.packageManager)?.toString() ?: ""
        override val appVersion: String
            get() = try { app?.packageManager?.getPackageInfo(app!!.packageName, 0)?.versionName ?: "" } catch (e: Exception) { "" }
        /**
         * With no application the package is empty and the URL ends in "id=".
         */
        override val appStoreUrl: String get() = "https://play.google.com/store/apps/details?id=$appStorePackage"
        override val appStorePackage: String get() = app?.packageName ?: ""
        override val appStoreCategory: String get() = ""
        override val appVersionCode: Long
            get() = try { app?.packageManager?.getPackageInfo(app!!.packageName, 0)?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0L } catch (e: Exception) { 0L }
        /**
         * Falls back to the Android release when the system gives no agent string.
         */
        override val deviceUserAgent: String get() = System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}"
        override val deviceIdMD5: String get() = ""
        override val advertId: String get() = ""
        override val appSetId: String get() = ""
        override val ipV4: String get() = ""
        override val ipV6: String get() = ""
        override val deviceType: Int get() = 4
        override val advertIdTracking: Int get() = 0
        override val advertLimitTracking: Int get() = 1
        override val secureRequest: Int get() = 1
        override val blockedAdApps: Set<String> get() = emptySet()
        override val blockedIABCategory: Set<String> get() = emptySet()
        override val blockedAdDomain: Set<String> get() = emptySet()
    }

    val connectivity = Connectivity()
    val network: Connectivity get() = connectivity
    val connection: Connectivity get() = connectivity

    /** Whether the device is online; work waits for the network when it is not. */
    class Connectivity {
        fun isAvailable(): Boolean {
            // With no application or service, the device is assumed online. With no active network
            // it is offline.
            val app = activityTracker.applicationOrNull ?: return true
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return true
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected ?: false
        }

        fun isConnected(): Boolean = isAvailable()

        /** The OpenRTB connection type: 2 wifi, 3 cellular, 1 ethernet, 0 unknown. */
        fun type(): Int {
            val app = activityTracker.applicationOrNull ?: return 0
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return 0
            @Suppress("DEPRECATION")
            return when (manager.activeNetworkInfo?.type) {
                android.net.ConnectivityManager.TYPE_WIFI -> 2
                android.net.ConnectivityManager.TYPE_MOBILE -> 3
                android.net.ConnectivityManager.TYPE_ETHERNET -> 1
                else -> 0
            }
        }

        fun connectionType(): Int = type()

        /** Runs the work again after 10 s, when the network may be back. */
        fun addToQueue(work: Runnable) {
            // The work is retried once after 10 s without checking the network again.
            CASHandler.post(10_000, work)
        }
    }

    /** The device as the HTTP calls name it. */
    val info = DeviceInfo()
    val deviceInfo: DeviceInfo get() = info
    val device: DeviceInfo get() = info

    class DeviceInfo {
        val userAgent: String? get() = "CAS/4.5 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        // What the bidders send of the device and app, read from the targeting.
        val advertisingId: String? get() = targeting.advertId.ifEmpty { null }
        val adTrackingStatus: Int get() = targeting.advertIdTracking
        val ip: String? get() = targeting.ipV4.ifEmpty { null }
        val ipv6: String? get() = targeting.ipV6.ifEmpty { null }
        val fallbackIp: String? get() = ipv6
        val type: Int get() = targeting.deviceType
        val deviceType: Int get() = type
        val carrier: String get() = targeting.carrierName
        val mccmnc: String? get() = null
        val appSetId: String? get() = targeting.appSetId.ifEmpty { null }
        val appSetIdScope: Int get() = 1
        val secure: Int get() = targeting.secureRequest
        val blockedCategories: Set<String>? get() = targeting.blockedIABCategory.ifEmpty { null }
        val blockedAdvertisers: Set<String>? get() = targeting.blockedAdDomain.ifEmpty { null }
        val blockedApps: Set<String>? get() = targeting.blockedAdApps.ifEmpty { null }
        val userId: String? get() = targeting.userId.ifEmpty { null }
        val fallbackUserId: String? get() = null
        val appId: String? get() = targeting.appStorePackage.ifEmpty { null }
        val storeUrl: String? get() = targeting.appStoreUrl
        val appName: String? get() = targeting.appName.ifEmpty { null }
        val appVersion: String get() = targeting.appVersion
        val categories: Set<String>? get() = targeting.appStoreCategory.ifEmpty { null }?.let { setOf(it) }
        /** OpenRTB's limit-ad-tracking flag: 0 only when tracking is authorised (status 3). */
        val lmt: Int get() = if (adTrackingStatus == 3) 0 else 1
        val dpidMd5: String? get() = targeting.deviceIdMD5.ifEmpty { null }
        fun getCountryIso3(): String? = targeting.countryIso3.ifEmpty { null }
    }

    /** Where the device is: its country (the locale's) and the app's location, if given. */
    val geo = Geo()
    val location: Geo get() = geo
    val deviceGeo: Geo get() = geo

    class Geo {
        /**
         * An empty locale country gives null, and no country is written.
         */
        val countryCode: String? get() = Locale.getDefault().country.ifEmpty { null }
        val city: String? get() = null

        /** Writes the fields of an OpenRTB geo object. */
        fun write(writer: com.velvovik.internal.JsonWriter) {
            countryCode?.let {
                // Falls back to the two-letter code when no three-letter one exists.
                writer.key("country").string(try { Locale("", it).isO3Country } catch (e: Exception) { it })
            }
            CAS.targetingOptions.location?.let {
                // OpenRTB location type 1 means the location came from the device's location
                // services.
                writer.key("lat").value(it.latitude).key("lon").value(it.longitude).key("type").value(1)
            }
        }
    }
}
