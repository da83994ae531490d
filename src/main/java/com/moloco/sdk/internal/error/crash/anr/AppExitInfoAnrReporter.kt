/*
 * Turns recent ANR exit records into crash reports and stores them as pending uploads. reportAnrs
 * wraps persistPending. persistPending asks the ExitInfoSource for recent records, keeps ANRs
 * newer than the stored watermark and inside the retention window, and walks them oldest first.
 * For each one, buildReport reads the trace dump, parses its threads and builds a CrashReport only
 * when the main thread holds an SDK frame; buildStackTraces turns each parsed thread into frames.
 * Reports go to the CrashReportRepository, and the watermark is written once after the loop so
 * later scans skip entries already handled.
 */
package com.moloco.sdk.internal.error.crash.anr

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.CrashStackFilter
import com.moloco.sdk.internal.error.crash.anr.AnrTraceParser.AnrThread
import com.moloco.sdk.internal.error.crash.anr.ExitInfoSource.ExitInfoRecord
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.DebugMeta
import com.moloco.sdk.internal.error.crash.model.DeviceInfo
import com.moloco.sdk.internal.error.crash.model.EnvelopeWriter
import com.moloco.sdk.internal.error.crash.model.ExceptionValues
import com.moloco.sdk.internal.error.crash.model.LogEntry
import com.moloco.sdk.internal.error.crash.model.OsContext
import com.moloco.sdk.internal.error.crash.model.ReportBody
import com.moloco.sdk.internal.error.crash.model.ReportSignal
import com.moloco.sdk.internal.error.crash.model.RuntimeContext
import com.moloco.sdk.internal.error.crash.model.SdkVersionInfo
import com.moloco.sdk.internal.error.crash.model.SentryException
import com.moloco.sdk.internal.error.crash.model.SentryMechanism
import com.moloco.sdk.internal.error.crash.model.StackFrame
import com.moloco.sdk.internal.error.crash.model.StackTrace
import com.moloco.sdk.internal.error.crash.model.ThreadInfo
import com.moloco.sdk.internal.error.crash.model.ThreadList
import com.moloco.sdk.internal.error.crash.model.AppInfo

/**
 * Reads ANR exit reasons via [ExitInfoSource] and persists new ones through [repository].
 *
 * @param nowMillis Clock; used for retention/watermark comparisons against
 *   [ExitInfoSource.ExitInfoRecord.timestampMs].
 */
class AppExitInfoAnrReporter(
    private val exitInfoSource: ExitInfoSource,
    private val watermarkStore: WatermarkStore,
    private val traceParser: AnrTraceParser,
    private val repository: CrashReportRepository,
    private val metrics: CrashMetrics,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.getDefault() },
) {

    // Written at the end of every scan, either as a found/persisted summary or as a failure tag;
    // volatile so a reader on another thread sees the latest value.
    @Volatile
    var lastStatus: String? = null
        private set

    /**
     * @param onPersisted Invoked with each freshly-stored crash's id and its `eventId`.
     * @return The number of ANR reports stored.
     */
    fun reportAnrs(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (id: Long, eventId: String) -> Unit = { _, _ -> },
    ): Int {
        // Anything thrown inside the scan is logged, counted under anr_reporter and turned into a
        // return of 0. The watermark is only saved at the end of persistPending, so after a throw
        // it stays where it was and the next scan sees the same entries again.
        return try {
            persistPending(metadata, reportingUrl, onPersisted)
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", t)
            lastStatus = "failed: ${t.javaClass.simpleName}"
            metrics.incrementFailure("anr_reporter")
            0
        }
    }

    private fun persistPending(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (id: Long, eventId: String) -> Unit,
    ): Int {
        // Sampled once, so every retention comparison and the persist time passed to writePending
        // share one clock value.
        val now = nowMillis()
        val prevWatermark = watermarkStore.getWatermarkMs()
        val allEntries = exitInfoSource.recentEntries(MAX_EXIT_INFO_ENTRIES)
        val anrEntries = allEntries.filter { it.reason == REASON_ANR }
        // Both bounds are strict, so an entry stamped exactly at the watermark counts as handled.
        // Example: with watermark 1000 and ANRs at 900, 1500 and 2000, only 1500 and 2000 remain,
        // provided they fall within 90 days (7,776,000,000 ms) of now.
        val afterWatermark = anrEntries.filter { it.timestampMs > prevWatermark }
        val insideRetention = afterWatermark.filter { it.timestampMs > now - RETENTION_MS }
        // Ascending order matters because newWatermark takes each handled entry's timestamp in
        // turn, so the value saved is the newest entry reached before any break.
        val sorted = insideRetention.sortedBy { it.timestampMs }

        // With nothing to handle, the stored watermark is not touched.
        if (sorted.isEmpty()) {
            lastStatus = "found=0 persisted=0"
            return 0
        }

        var persisted = 0
        var newWatermark = prevWatermark
        for (info in sorted) {
            val report = buildReport(info, metadata)
            if (report == null) {
                // Advance even past entries that yield no report so they aren't scanned again.
                newWatermark = info.timestampMs
                continue
            }
            // Counted before the persist cap check.
            metrics.incrementTotal()
            // The cap is read on every iteration. Entries beyond it still move the watermark.
            // Example: with a cap of 2 and four reportable ANRs, the last two are counted in
            // metrics but never stored and are not scanned again.
            if (persisted >= tunables().maxAnrsPerScanValue) {
                // Cap reached; advance past this entry without persisting it.
                newWatermark = info.timestampMs
                continue
            }
            val id = repository.writePending(report, metadata.versionName, reportingUrl, now)
            if (id == null) {
                // Advancing the watermark past a crash whose persist failed would lose it forever.
                break
            }
            // Runs only after a successful write, with the repository id and the report's own
            // eventId.
            onPersisted(id, report.eventId)
            persisted++
            newWatermark = info.timestampMs
        }
        // After a break, this saves the timestamp of the last entry handled before the failed one,
        // so the failed entry and everything after it stay above the watermark.
        watermarkStore.setWatermarkMs(newWatermark)
        // found counts every entry that passed the filters, including those that gave no report or
        // hit the cap.
        lastStatus = "found=${sorted.size} persisted=$persisted"
        return persisted
    }

    /** @return null when there's no dump stream, no main thread, or no SDK frame on main. */
    private fun buildReport(info: ExitInfoRecord, metadata: CrashMetadata): CrashReport? {
        val dump = info.traceInputStream ?: return null
        // The whole dump is read into memory as UTF-8. use closes the stream even if reading
        // throws, and such a throw reaches the catch in reportAnrs.
        val content = dump.use { stream -> String(stream.readBytes(), Charsets.UTF_8) }
        val threads = traceParser.parseThreadDump(content)
        // Without a main thread the record gives no report, and the caller still advances the
        // watermark past it.
        val mainThread = traceParser.findMainThread(threads) ?: return null

        // Only ANRs with an SDK frame on the main thread are reported.
        val hasMolocoFrame = mainThread.frames.any { CrashStackFilter.isMolocoClassName(it.className) }
        if (!hasMolocoFrame) return null

        val timestampIso = EnvelopeWriter.formatTimestamp(info.timestampMs)
        val eventId = EnvelopeWriter.newEventId()
        // Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234 s.
        val timestampSec = info.timestampMs / 1000

        val release = metadata.sdkVersion
        val sdkInfo = SdkVersionInfo(version = metadata.sdkVersion)

        val mainTrace = buildStackTraces(mainThread)
        // The ANR is sent as one unhandled exception tied to the main thread, using the record's
        // description when one is present.
        val anrSentry = SentryException(
            type = ANR_TYPE,
            value = info.description ?: ANR_DEFAULT_MESSAGE,
            threadId = mainThread.threadId,
            mechanism = SentryMechanism(type = "AppExitInfo", handled = false),
            stacktrace = mainTrace,
        )
        val exceptionValues = ExceptionValues(listOf(anrSentry))

        // Main thread first, then the others, capped by tunables.
        val otherThreads = threads.filter { it !== mainThread }
        // Identity comparison keeps exactly the main thread object out of otherThreads. Example:
        // with 10 parsed threads and a cap of 3, the list is main followed by the first two other
        // threads in parser order.
        val cappedThreads = listOf(mainThread) + otherThreads
        val limitedThreads = cappedThreads.take(tunables().maxThreadsPerAnrValue)
        val threadList = ThreadList(
            values = limitedThreads.map { thread ->
                ThreadInfo(
                    id = thread.threadId,
                    main = thread === mainThread,
                    name = thread.name,
                    stacktrace = buildStackTraces(thread),
                )
            },
        )

        // A missing or blank breadcrumb snapshot omits debug meta.
        val formatted = metadata.nativeBreadcrumbsSnapshotJson
            ?.takeIf { it.isNotBlank() }
            ?.let { snapshot ->
                DebugMeta(
                    listOf(LogEntry(message = snapshot)),
                )
            }

        // The signal ids come from fresh calls, so they are unrelated to eventId; the session id
        // is the first SESSION_ID_LENGTH characters of its id.
        val reportBody = ReportBody(
            app = AppInfo(
                bundleId = metadata.bundleId,
                versionCode = metadata.versionCode,
                versionName = metadata.versionName,
                otaGameCode = metadata.otaGameCode,
                cacheHitRate = metadata.cacheHitRate,
            ),
            device = DeviceInfo(
                deviceModel = metadata.deviceModel,
                deviceManufacturer = metadata.deviceManufacturer,
                locale = metadata.locale,
                timezoneOffset = metadata.timezoneOffset,
                foreground = metadata.foreground,
                networkType = metadata.networkType,
                batteryLevel = metadata.batteryLevel,
            ),
            os = OsContext(
                osVersion = metadata.osVersion,
                deviceArch = metadata.deviceArch,
                totalMemory = metadata.totalMemory,
            ),
            runtime = RuntimeContext(
                runtimeMemory = metadata.runtimeMemory,
            ),
            signal = ReportSignal(
                requestId = EnvelopeWriter.newEventId(),
                sessionId = EnvelopeWriter.newEventId().take(SESSION_ID_LENGTH),
            ),
        )

        val tags = linkedMapOf(
            "platform" to "android",
            "OS" to "Android ${metadata.osVersion}",
            "App" to metadata.versionCode,
            "AppVersion" to metadata.versionName,
            "BundleID" to metadata.bundleId,
            "appVersionMismatch" to "false",
        )
        // crashWindowBegin/crashWindowEnd both use the ANR timestamp.
        // anrForeground is true when the process importance is foreground or higher.
        val extras = buildMap {
            // idfa and idfv are added only when non-null; the other keys are always written.
            metadata.idfa?.let { put("idfa", it) }
            metadata.idfv?.let { put("idfv", it) }
            put("regionFormat", metadata.regionFormat)
            put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
            put("pid", metadata.pid)
            put(KEY_WINDOW_BEGIN, timestampIso)
            put(KEY_WINDOW_END, timestampIso)
            // On Android's importance scale lower numbers mean more important processes, so
            // importance 100 gives true and 125 gives false.
            val anrForeground = info.importance <= FOREGROUND_IMPORTANCE
            put(KEY_ANR_FOREGROUND, anrForeground.toString())
        }

        return CrashReport(
            eventId = eventId,
            timestamp = timestampSec,
            release = release,
            sdk = sdkInfo,
            exception = exceptionValues,
            threads = threadList,
            debugMeta = formatted,
            reportBody = reportBody,
            tags = tags,
            extras = extras,
        )
    }

    // Builds one StackTrace per thread; inApp is true for frames whose class the SDK filter
    // recognises.
    private fun buildStackTraces(thread: AnrThread): StackTrace {
        // Frames are reversed to oldest-first before the cut, so the frames kept are the
        // ones nearest the crash.
        val frames = thread.frames.map { frame ->
            StackFrame(
                function = frame.methodName,
                module = frame.className,
                filename = frame.fileName,
                lineno = frame.lineNumber,
                // instruction_addr omitted.
                inApp = CrashStackFilter.isMolocoClassName(frame.className),
            )
        }.asReversed()
        // Example: parser frames f0 to f9 with a cap of 3 reverse to f9..f0, and takeLast keeps
        // f2, f1, f0.
        return StackTrace(frames = frames.takeLast(tunables().maxFramesPerStackValue))
    }

    private companion object {
        private const val TAG = "AppExitInfoAnrReporter"

        // ApplicationExitInfo.REASON_ANR
        private const val REASON_ANR = 6

        // Highest importance value still counted as foreground.
        private const val FOREGROUND_IMPORTANCE = 100

        // Number of recent exit records requested from the source.
        private const val MAX_EXIT_INFO_ENTRIES = 16

        // ANR entries older than this (90 days) are skipped.
        private const val RETENTION_MS = 90L * 24 * 60 * 60 * 1000

        // Not read here; the persist and thread caps come from tunables.
        private const val MAX_PERSIST_PER_RUN = 5
        private const val MAX_THREADS = 40

        /**
         * Length of the prefix cut from a fresh event id to form the session id.
         */
        private const val SESSION_ID_LENGTH = 16

        // Sentry-style ANR sentinel.
        private const val ANR_TYPE = "ApplicationNotResponding"
        /**
         * Used as the exception value when the exit record has no description.
         */
        private const val ANR_DEFAULT_MESSAGE = "Application Not Responding"

        // Extra keys.
        private const val KEY_WINDOW_BEGIN = "crashWindowBegin"
        private const val KEY_WINDOW_END = "crashWindowEnd"
        /**
         * All three extras are written as strings: two ISO timestamps and a "true"/"false" flag.
         */
        private const val KEY_ANR_FOREGROUND = "anrForeground"
    }
}
