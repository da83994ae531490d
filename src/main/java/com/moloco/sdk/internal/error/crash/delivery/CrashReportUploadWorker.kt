/*
 * Runs one background delivery attempt for a stored crash report and maps the result to a
 * WorkManager result. It first checks the persisted delivery flag, then reads the row and event
 * ids, then asks the current deliverer for an outcome. A future not-before time is honoured by
 * scheduling a new delayed request; other retries use the backoff set on the request, and thrown
 * errors retry up to a cap.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.moloco.sdk.internal.MolocoLogger

/**
 * Delivery worker. WorkManager owns scheduling and backoff;
 * the app database remains the durable source of truth for payload and bookkeeping.
 */
internal class CrashReportUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return runCatching {
            val rowId = inputData.getLong(ROW_ID_KEY, NO_ROW_ID)
            val eventId = inputData.getString(EVENT_ID_KEY)

            // Gate on the last-known disk value.
            val deliveryEnabled = CrashReportPrefs.isDeliveryEnabled(applicationContext)
            // runCatching is inline, so these returns leave doWork directly; a stored false ends
            // the work with no further retries.
            if (deliveryEnabled == false) {
                MolocoLogger.info(TAG, "Crash report delivery disabled by last-known config — stopping")
                return Result.failure()
            }
            if (deliveryEnabled == null) {
                // Config not known yet: keep retrying, or stop at the attempt cap.
                MolocoLogger.info(TAG, "Crash report delivery deferred — config not yet known")
                // runAttemptCount starts at 0, so with MAX_ATTEMPTS 10 the eleventh run fails and
                // every earlier run retries.
                return if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
            }

            // Without its input the report cannot be delivered, so the work reports success to
            // stop further retries.
            if (rowId == NO_ROW_ID || eventId == null) {
                return Result.success()
            }

            when (val outcome = CrashDeliveryFactory.deliveryProvider(applicationContext).deliver(rowId, "workmanager")) {
                is DeliveryOutcome.Success -> Result.success()
                is DeliveryOutcome.Dropped -> {
                    MolocoLogger.info(TAG, "Crash report dropped: ${outcome.reason}")
                    Result.success()
                }
                is DeliveryOutcome.Retry -> deferDelivery(rowId, eventId, outcome.notBeforeMs)
            }
        }.getOrElse { throwable ->
            MolocoLogger.error(TAG, "Crash report delivery attempt failed", throwable)
            if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()
        }
    }

    private fun deferDelivery(rowId: Long, eventId: String, notBeforeMs: Long?): Result {
        val now = System.currentTimeMillis()
        // A notBeforeMs 90_000 ms ahead schedules a new request with a 90_000 ms delay and ends
        // this run successfully; a null or past time retries using the request's backoff.
        if (notBeforeMs != null && notBeforeMs > now) {
            CrashDeliveryFactory.schedulerProvider(applicationContext)
                .enqueueDelayed(rowId, eventId, notBeforeMs - now)
            return Result.success()
        }
        return Result.retry()
    }

    companion object {
        private const val TAG = "CrashReportUploadWorker"
        private const val NO_ROW_ID = -1L
        private const val MAX_ATTEMPTS = 10

        internal const val ROW_ID_KEY = "crash_report_row_id"
        internal const val EVENT_ID_KEY = "crash_report_event_id"
    }
}
