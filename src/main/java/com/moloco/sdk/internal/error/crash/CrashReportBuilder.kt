/*
 * Turns a throwable, its thread and a CrashMetadata source into one CrashReport. buildReport gets
 * the cause chain from collectCauses and reverses it, so the root cause comes first. It converts
 * each stack with toStackFrames and gives the handler mechanism only to the outermost throwable,
 * which is placed last. Both helpers call the tunables supplier each time they run, so the
 * cause-depth and frame caps follow whatever settings it returns at that moment.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.model.AppInfo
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
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Builds the crash report payload from a captured throwable and supporting
 * metadata. Handles cause chain traversal, stack trace conversion and
 * report assembly.
 */
internal class CrashReportBuilder(
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.DEFAULT },
) : ReportBuilder {

    // bundleId is read as milliseconds and turned into whole seconds by integer division. For
    // example, 12_345 becomes timestampSeconds 12.
    override fun buildReport(
        throwable: Throwable,
        thread: Thread,
        metadata: CrashMetadata,
        bundleId: Long,
    ): CrashReport {
        // The timer covers only the conversion of exceptions and stacks; the later report assembly
        // is not counted in processingTime.
        val buildStartNs = System.nanoTime()
        // Root cause first; the thrown exception comes last and carries the handler mechanism.
        val causes = collectCauses(throwable).asReversed()
        // For A caused by B caused by C, collectCauses gives [A, B, C] and the reversed list is
        // [C, B, A], so only A at lastIndex gets the mechanism. The type falls back to the full
        // class name when simpleName is empty. The module is the package prefix: "a.b.Foo" gives
        // "a.b", while a class with no package gives "" and then null.
        val exceptions = causes.mapIndexed { index, cause ->
            SentryException(
                type = cause.javaClass.simpleName.ifEmpty { cause.javaClass.name },
                module = cause.javaClass.name.substringBeforeLast('.', "").ifEmpty { null },
                value = cause.message,
                threadId = thread.id,
                mechanism = if (index == causes.lastIndex) SentryMechanism("UncaughtExceptionHandler", false) else null,
                stacktrace = toStackFrames(cause.stackTrace).let(::StackTrace),
            )
        }
        // Dividing by 1_000_000.0 keeps fractions. For example, 1_234_567 ns gives 1.234567 ms,
        // which the processingTime tag later prints as "1.23 milliseconds".
        val processingTimeMs = (System.nanoTime() - buildStartNs) / 1_000_000.0
        // The single thread entry uses the outermost throwable's frames, the same stack as the
        // last exception entry. ReportSignal gets two separately generated event ids, and the
        // second is cut to ID_LENGTH characters.
        return CrashReport(
            eventId = EnvelopeWriter.newEventId(),
            timestampSeconds = bundleId / 1000,
            release = metadata.fetchSdkVersion(),
            sdk = SdkVersionInfo(version = metadata.fetchSdkVersion()),
            exception = ExceptionValues(exceptions),
            threads = ThreadList(
                listOf(
                    ThreadInfo(
                        id = thread.id,
                        crashed = true,
                        name = thread.name,
                        stacktrace = toStackFrames(throwable.stackTrace).let(::StackTrace),
                    ),
                ),
            ),
            debugMeta = metadata.fetchProguardUuid()
                ?.takeIf { it.isNotBlank() }
                ?.let { DebugMeta(images = listOf(LogEntry(uuid = it))) },
            contexts = ReportBody(
                AppInfo(
                    metadata.fetchAppIdentifier(),
                    metadata.fetchAppName(),
                    metadata.fetchAppVersion(),
                    metadata.fetchAppBuild(),
                    metadata.fetchAppStartTime(),
                ),
                DeviceInfo(
                    metadata.fetchDeviceModel(),
                    metadata.fetchDeviceManufacturer(),
                    metadata.fetchDeviceBrand(),
                    metadata.fetchDeviceFamily(),
                    metadata.fetchScreenWidth(),
                    metadata.fetchScreenHeight(),
                    metadata.fetchIsEmulator(),
                ),
                OsContext(
                    version = metadata.fetchOsVersion(),
                    build = metadata.fetchOsBuild(),
                    apiLevel = metadata.fetchApiLevel(),
                ),
                RuntimeContext(version = metadata.fetchRuntimeVersion()),
                ReportSignal(EnvelopeWriter.newEventId(), EnvelopeWriter.newEventId().take(ID_LENGTH)),
            ),
            extra = linkedMapOf(
                "platform" to "android",
                "OS" to "Android ${metadata.fetchOsVersion()}",
                "App" to metadata.fetchAppName(),
                "AppVersion" to metadata.fetchAppVersion(),
                "BundleID" to metadata.fetchAppIdentifier(),
                "appVersionMismatch" to "false",
            ),
            tags = buildMap {
                // idfa and idfv are added only when the metadata returns non-null; the other tags
                // are always put.
                metadata.fetchIdfa()?.let { put("idfa", it) }
                metadata.fetchIdfv()?.let { put("idfv", it) }
                put("regionFormat", metadata.fetchRegionFormat())
                put("lowPowerModeEnabled", metadata.fetchLowPowerModeEnabled())
                put("pid", metadata.fetchPid())
                // Locale.US keeps the decimal separator as '.' whatever the device locale is.
                put("processingTime", String.format(Locale.US, "%.2f milliseconds", processingTimeMs))
            },
        )
    }

    /**
     * Walks the cause chain from [throwable] and returns it in outermost-first
     * order. The outermost throwable is index 0; the root cause is the last element.
     *
     * Stops at the tunable depth cap or at the first throwable already seen,
     * compared by reference identity, so cyclic cause chains terminate.
     */
    fun collectCauses(throwable: Throwable?): List<Throwable> {
        // The identity-based set compares by reference, so throwables whose equals treats them as
        // equal are still kept apart.
        val causes = ArrayList<Throwable>()
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val maxDepth = tunables().maxCauseChainDepth
        var current: Throwable? = throwable
        // The loop stops at a null cause, at the depth cap, or when add returns false for a
        // throwable already seen. A chain A→B→A yields [A, B]. A null input, or a cap of zero or
        // less, yields an empty list.
        while (current != null && causes.size < maxDepth && visited.add(current)) {
            causes.add(current)
            current = current.cause
        }
        return causes
    }

    /**
     * Converts a JVM [Array] of [StackTraceElement] into a list of
     * [StackFrame] records. The order is reversed: the top of the call
     * stack ends up at the END of the list.
     *
     * Only the first frames up to the tunable per-stack cap are kept.
     */
    fun toStackFrames(elements: Array<StackTraceElement>): List<StackFrame> {
        // If the array has fewer elements than the cap, all of them are kept. For example, 300
        // elements with a cap of 250 keep elements 0..249, the innermost calls.
        val maxFrames = kotlin.math.min(elements.size, tunables().maxFramesPerStack)
        val frames = ArrayList<StackFrame>(maxFrames)
        // Counting down reverses the order: the list starts with element 249 and ends with element
        // 0, the top of the stack.
        for (i in maxFrames - 1 downTo 0) {
            val element = elements[i]
            // A negative line number becomes null. nativeCode is null rather than false for
            // non-native frames. inApp is decided by the class name only.
            frames.add(
                StackFrame(
                    function = element.methodName,
                    module = element.className,
                    filename = element.fileName,
                    lineno = element.lineNumber.takeIf { it >= 0 },
                    nativeCode = if (element.isNativeMethod) true else null,
                    inApp = CrashStackFilter.isMolocoClassName(element.className),
                ),
            )
        }
        return frames
    }

    companion object {
        const val MAX_CAUSES = 20

        const val MAX_FRAMES = 250

        /**
         * Length, in characters, of the shortened second id passed to ReportSignal.
         */
        const val ID_LENGTH = 16
    }
}
