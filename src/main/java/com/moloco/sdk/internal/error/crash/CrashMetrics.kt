package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.MetricName
import com.moloco.sdk.internal.client_metrics_data.MetricTag
import com.moloco.sdk.internal.error.crash.delivery.DeliveryOutcome

/**
 * Records the metrics emitted by the crash reporting stack.
 *
 * Each `record*` method swallows any throwable from metrics I/O, so that an
 * observability failure called from a crash handler cannot itself cause a
 * secondary crash.
 */
internal class CrashMetrics(
    private val metricsRecorder: MetricsRecorder,
) {

    fun recordAnrDetected() = runSafely {
        metricsRecorder.recordCountEvent(CountEvent(MetricName.MolocoAnrDetected.value()))
    }

    /**
     * Records the outcome of a report delivery attempt.
     *
     * - Success → logcat line + `CrashReportSent` with `result=success`
     *   and the given [deliveryPath].
     * - Dropped → `CrashReportSent` with `result=failure` and the drop reason.
     * - Retry → nothing is recorded.
     */
    fun recordDeliveryOutcome(
        outcome: DeliveryOutcome,
        deliveryPath: String,
    ) = runSafely {
        // Retry records nothing, so one report that retries and then succeeds counts once as a
        // success.
        when (outcome) {
            is DeliveryOutcome.Success -> {
                // Only the success path writes a log line. Dropped outcomes are visible only
                // through the failure metric and its reason tag.
                MolocoLogger.info(LOG_TAG, "Crash report delivered via $deliveryPath")
                metricsRecorder.recordCountEvent(
                    CountEvent(MetricName.CrashReportSent.value())
                        .withTag(MetricTag.Result.value(), SUCCESS)
                        .withTag(MetricTag.DeliveryPath.value(), deliveryPath),
                )
            }

            is DeliveryOutcome.Dropped -> {
                metricsRecorder.recordCountEvent(
                    CountEvent(MetricName.CrashReportSent.value())
                        .withTag(MetricTag.Result.value(), FAILURE)
                        .withTag(MetricTag.Reason.value(), outcome.reason),
                )
            }

            is DeliveryOutcome.Retry -> Unit
        }
    }

    /** Counts an internal crash reporting error, tagged with the failing [step]. */
    fun recordInitScanInternalError(step: String) = runSafely {
        metricsRecorder.recordCountEvent(
            CountEvent(MetricName.CrashReportingInternalError.value())
                .withTag(MetricTag.Step.value(), step),
        )
    }

    /** Records whether the crash reporting feature is enabled, as a success or failure result. */
    fun recordFeatureEnabled(enabled: Boolean) = runSafely {
        // enabled is reported through the generic Result tag. A disabled feature is therefore
        // counted as a failure result, not as a separate metric.
        metricsRecorder.recordCountEvent(
            CountEvent(MetricName.SdkFeatureEnabled.value())
                .withTag(MetricTag.Feature.value(), CRASH_REPORTING_FEATURE)
                .withTag(MetricTag.Result.value(), if (enabled) SUCCESS else FAILURE),
        )
    }

    fun recordCrashDetected() = runSafely {
        metricsRecorder.recordCountEvent(CountEvent(MetricName.MolocoCrashDetected.value()))
    }

    /** Runs [block], ignoring any throwable it raises. */
    private inline fun runSafely(block: () -> Unit) {
        // The catch is for Throwable, not just Exception, so Errors raised by the recorder are
        // swallowed too. An exception is never rethrown to the crash handler.
        try {
            block()
        } catch (_: Throwable) {
            // Last-resort catch — see class-level KDoc.
        }
    }

    /**
     * These tag values are shared by CrashReportSent and SdkFeatureEnabled. Changing one alters
     * both metrics.
     */
    companion object {
        private const val LOG_TAG = "CrashReportingMetrics"
        private const val CRASH_REPORTING_FEATURE = "crash_reporting"
        private const val SUCCESS = "success"
        private const val FAILURE = "failure"
    }
}
