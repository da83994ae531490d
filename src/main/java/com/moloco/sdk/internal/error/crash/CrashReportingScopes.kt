package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.SchedulerRegistry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The process-wide coroutine scope for crash-reporting work, on [SchedulerRegistry]'s shared IO
 * dispatcher.
 *
 *  - A top-level [SupervisorJob] keeps one failing job from cancelling the others.
 *  - A [CoroutineExceptionHandler] logs and records any uncaught exception instead of letting it
 *    escape the scope.
 */
internal object CrashReportingScopes {

    private const val TAG = "CrashReportingScopes"

    /**
     * Wrapped in runCatching so that a failure while logging or recording is swallowed here and is
     * not thrown out of the handler itself.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        runCatching {
            MolocoLogger.error(TAG, "Uncaught exception in crash-reporting scope", throwable)
            // Best-effort; never rethrows into the handler.
            CrashMetrics(MetricsRecorder.withNoMediation()).record("coroutine_handler")
        }
    }

    /**
     * The SupervisorJob is never cancelled, so this scope lives for the whole process. Children of
     * it are isolated from each other's failures.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + SchedulerRegistry.dispatchers().io + exceptionHandler)
}
