package com.moloco.sdk.internal.error.crash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.PowerManager
import android.os.Process
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.configs.ReportingConfig
import com.moloco.sdk.internal.error.crash.anr.AppExitInfoAnrReporter
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.delivery.CrashDeliverer
import com.moloco.sdk.internal.error.crash.delivery.CrashDeliveryFactory
import com.moloco.sdk.internal.error.crash.delivery.CrashReportScheduler
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.IdLookupResult
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.config.RemoteConfigSource
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Orchestrates Moloco crash reporting: builds the report, persists it through the repository and
 * hands it to delivery.
 *
 * Never crashes its host app: [enable] is single-entry and idempotent (an AtomicBoolean gate), and
 * [onCrash] catches and telemeters every failure.
 */
internal class CrashReportingService(
    private val context: Context,
    private val builder: CrashReportBuilder,
    private val repository: CrashReportRepository,
    private val delivery: CrashReportScheduler,
    private val sendPendingUseCase: CrashDeliverer,
    /** Read through [DeliveryPolicy] to choose between the scheduler and immediate delivery. */
    private val configService: RemoteConfigSource,
    private val appInfoService: AppInfoService,
    private val deviceInfoService: DeviceInfoService,
    private val screenInfoService: ScreenInfoService,
    private val adDataService: AdDataService,
    private val userTrackerService: UserTrackerService,
    private val metrics: CrashMetrics,
    /** Wall-clock source for the crash timestamp. */
    private val nowMillis: () -> Long = System::currentTimeMillis,
    /** The build's mapping UUID, attached to every report's metadata. */
    private val proguardUuid: String = "59558802-0623-55dc-a514-678b62d32077",
    /** Optional reporter of past ANRs, scanned from [enable]. Null skips the scan. */
    private val anrDetector: AppExitInfoAnrReporter? = null,
) : CrashReporter {

    /** Endpoint URL and metadata, published together in one volatile reference so a reader never
     *  sees a new URL beside stale metadata, or the reverse. */
    private class ReportingEndpoint(val url: String, val metadata: CrashMetadata)

    @Volatile
    private var endpoint: ReportingEndpoint? = null

    // Set once enable starts; reset when enable fails so a later call can retry.
    private val enableStarted = AtomicBoolean(false)

    // Single-entry gate: set while a crash is being captured. If we crash *while reporting*, drop that
    // secondary crash instead of re-entering onCrash.
    private val reportingInProgress = AtomicBoolean(false)

    /** The active endpoint, or null before enable. */
    override val endpointUrl: String? get() = endpoint?.url

    override fun overrideEndpoint(url: String) {
        if (url.isBlank()) return
        // Replaces only the URL of the published pair, in one volatile store; does nothing before enable.
        val current = endpoint ?: return
        // The metadata is carried over, so an override changes only where reports go and never
        // what they describe.
        endpoint = ReportingEndpoint(url, current.metadata)
        MolocoLogger.info(TAG, "Crash reporting endpoint overridden — endpoint=$url")
    }

    /** Idempotent, failure-contained. A failed attempt resets the gate so a later call can retry. */
    override suspend fun enable(config: ReportingConfig) {
        // The compareAndSet comes last, so a disabled config or a blank endpoint never claims the
        // gate and a later valid call can still enable.
        if (!config.enabled || config.endpoint.isBlank() || !enableStarted.compareAndSet(false, true)) return
        try {
            val advertisingId = (adDataService.advertisingIdResult() as? IdLookupResult.Success)?.id
            val userId = userTrackerService.fetchUserId()
            // Build the crash metadata ONCE; every report reuses it.
            val metadata = buildMetadata(advertisingId, userId)
            // Open the crash DB before any report is captured.
            CrashReportDb.PROVIDER(context)
            // Register the providers used by crash delivery.
            CrashDeliveryFactory.setDeliveryProvider { sendPendingUseCase }
            CrashDeliveryFactory.setSchedulerProvider { delivery }
            // The endpoint is published only after the DB is opened and the providers are
            // registered, so onCrash never sees a non-null endpoint before those steps are done.
            endpoint = ReportingEndpoint(config.endpoint, metadata)
            metrics.setEnabled(true)
            MolocoLogger.info(TAG, "Crash reporting enabled — endpoint=${config.endpoint}")
            // This must run after the endpoint is published, because scanAnrs reads the metadata
            // back from the endpoint and returns early if it is null.
            scanAnrs(config.endpoint) // no-op without an ANR detector
            // Retry reports left undelivered by earlier sessions.
            scanPendingCrashes()
        } catch (failure: Throwable) {
            metrics.setEnabled(false)
            MolocoLogger.error(TAG, "Crash reporting enable failed", failure)
            // Even after a failure the endpoint may already be set, for example if the ANR or
            // pending scans throw. In that case onCrash keeps capturing while a retry rebuilds the
            // pair.
            enableStarted.set(false) // allow a later retry rather than counting a transient failure as success
        }
    }

    /**
     * Re-drains pending crash reports persisted in a prior session. When delivery is disabled, nothing
     * drains and persisted reports wait. Failure-contained: any throwable is logged, recorded and
     * swallowed.
     */
    private suspend fun scanPendingCrashes() {
        // When delivery is disabled, persisted reports stay in the DB untouched until a later
        // session enables delivery.
        if (DeliveryPolicy.isDisabled(configService)) return
        try {
            if (DeliveryPolicy.usesScheduler(configService)) {
                sendPendingUseCase.send("app_start_scan")
            } else {
                delivery.drainPending()
            }
        } catch (failure: Throwable) {
            MolocoLogger.error(TAG, "Pending crash report scan failed", failure)
            metrics.record("pending_scan")
        }
    }

    override fun onCrash(throwable: Throwable) {
        // If a capture is already running, a second crash, including one thrown by the capture
        // itself, returns at once. The finally block always clears the flag, so the next crash can
        // be captured.
        if (!reportingInProgress.compareAndSet(false, true)) return
        try {
            // One volatile read: the report is built from the URL and metadata of the SAME pair.
            val snapshot = endpoint
            if (snapshot == null) {
                // Not enabled yet; nothing to report with.
                MolocoLogger.debug(TAG, "onCrash ignored — reporting not enabled")
                return
            }
            // Self-crash guard: a crash that originates in the crash pipeline's own code is dropped here,
            // before any capture work, so the pipeline never reports its own failures.
            if (isSelfCrash(throwable)) {
                MolocoLogger.debug(TAG, "onCrash ignored — crash originates in the crash pipeline (self-crash guard)")
                return
            }
            metrics.onCaptureStart()
            // Capture synchronously on the crashing thread.
            val thread = Thread.currentThread()
            val report = builder.build(throwable, thread, snapshot.metadata, nowMillis())
            // nowMillis() is called a second time here, so the persist time can be a little later
            // than the timestamp built into the report.
            val rowId = repository.persist(report, snapshot.metadata.packageName, snapshot.url, nowMillis())

            // A null rowId means nothing was stored, so nothing is queued. The report is only
            // logged as lost.
            if (rowId != null) {
                val usesScheduler = DeliveryPolicy.usesScheduler(configService)
                MolocoLogger.info(
                    TAG,
                    "Moloco crash captured — eventId=${report.eventId}, rowId=$rowId, " +
                        "endpoint=${snapshot.url}, wmEnqueue=${!usesScheduler}",
                )
                // With the scheduler policy, this path does not enqueue. The stored row waits for
                // the CrashDeliverer, which scanPendingCrashes runs at the next enable.
                if (!usesScheduler) {
                    delivery.enqueue(rowId, report.eventId)
                }
            } else {
                MolocoLogger.warn(TAG, "Moloco crash captured but not persisted (eventId=${report.eventId})")
            }
        } catch (failure: Throwable) {
            metrics.record("on_crash")
            MolocoLogger.error(TAG, "Crash reporting failed", failure)
        } finally {
            reportingInProgress.set(false)
        }
    }

    /**
     * Persists ANRs recorded for past processes (ApplicationExitInfo) through [anrDetector], when one
     * is set. Failure-contained: any throwable is logged and recorded.
     */
    private fun scanAnrs(url: String) {
        val detector = anrDetector ?: return
        try {
            // One volatile read of the capture pair.
            val metadata = endpoint?.metadata ?: return
            // The callback runs once for each ANR persisted. It enqueues through the scheduler
            // only under the same policy that onCrash uses.
            val persisted = detector.reportAnrs(metadata, url) { rowId, eventId ->
                // Same delivery choice as onCrash.
                if (!DeliveryPolicy.usesScheduler(configService)) delivery.enqueue(rowId, eventId)
            }
            // A count of 0 is the usual case and is not logged.
            if (persisted > 0) MolocoLogger.info(TAG, "Persisted $persisted ANR report(s) from ApplicationExitInfo")
        } catch (failure: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", failure)
            metrics.record("anr_scan")
        }
    }

    /** Snapshots the [CrashMetadata] from the service dependencies. */
    private fun buildMetadata(advertisingId: String?, userId: String?): CrashMetadata {
        val app = appInfoService()
        val device = deviceInfoService.snapshot()
        val screen = screenInfoService.snapshot()
        // android:debuggable in the host manifest.
        val environment = if (isDebuggable()) ENV_DEBUG else ENV_RELEASE
        return CrashMetadata(
            sdkVersion = "4.12.0",
            buildVersion = proguardUuid,
            appPackage = app.bundleId,
            appVersion = app.appVersion,
            appName = app.appName,
            appInstaller = app.installSource,
            environment = environment,
            osVersion = device.osVersion,
            deviceVendor = device.manufacturer,
            deviceArchitecture = abi(),
            deviceLocale = Locale.getDefault().toString(),
            deviceScreenWidth = screen.width,
            deviceScreenHeight = screen.height,
            deviceIsEmulator = isEmulator(),
            deviceBrand = device.brand,
            deviceBuildId = Build.DISPLAY ?: "",
            deviceApiLevel = device.apiLevel,
            deviceJvmVersion = System.getProperty("java.vm.version"),
            userDeviceId = advertisingId,
            userId = userId,
            userCountry = Locale.getDefault().country,
            environmentUserIsPowerUser = isPowerSaveMode().toString(),
            environmentAppProcessId = Process.myPid().toString(),
        )
    }

    /** ABI of the primary (first) supported CPU abi. */
    private fun abi(): String = Build.SUPPORTED_ABIS?.firstOrNull().orEmpty()

    /** Denylist of well-known emulator fingerprints. */
    internal fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        // This is a substring match, so any fingerprint containing "generic" counts as an
        // emulator.
        return (fingerprint != null && fingerprint.contains("generic")) ||
            (fingerprint != null && fingerprint.contains("emulator")) ||
            (model != null && model.contains("Emulator")) ||
            (model != null && model.contains("sdk_gphone")) ||
            (Build.HARDWARE != null && Build.HARDWARE.contains("ranchu")) ||
            (Build.HARDWARE != null && Build.HARDWARE.contains("goldfish"))
    }

    /**
     * True when a frame of [throwable]'s stack (or of any cause in its chain) belongs to the crash
     * pipeline — i.e. a crash in Moloco's own code. Causes are walked because a wrapping exception can
     * hide the original frames.
     */
    internal fun isSelfCrash(throwable: Throwable): Boolean {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var cause: Throwable? = throwable
        // With MAX_CAUSE_DEPTH = 20, a chain with 25 causes checks only the first 20 and then
        // returns false, even if a later cause has pipeline frames.
        repeat(MAX_CAUSE_DEPTH) {
            // seen compares by identity, so a cause chain that loops back on itself stops here
            // instead of walking the same throwables until the depth bound.
            if (cause == null || !seen.add(cause!!)) return false // end of chain, or a cyclic cause
            if (cause!!.stackTrace.any { CrashStackFilter.isInCrashPackage(it.className) }) return true
            cause = cause!!.cause
        }
        return false
    }

    internal fun isDebuggable(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun isPowerSaveMode(): Boolean {
        return try {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true
        } catch (failure: Throwable) {
            false
        }
    }

    private companion object {
        const val TAG = "CrashReportingService"

        // Bound on the cause-chain walk in [isSelfCrash].
        const val MAX_CAUSE_DEPTH = 20

        const val ENV_DEBUG = "debug"
        const val ENV_RELEASE = "release"
    }
}
