/*
 * Schedules uploads of stored crash reports as unique one-time background work, keyed by event id.
 * Each request carries the row and event ids as input data, needs a connected network, backs off
 * exponentially on retry, and may start after an initial delay. Stored and fresh reports keep any
 * work already queued under the same name, while delayed re-enqueues chain after it. Scheduling
 * failures are logged and swallowed.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.workDataOf
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorker
import java.util.concurrent.TimeUnit

internal class CrashReportDelivery(
    private val persistentWorker: PersistentWorker,
    private val repository: CrashReportRepository,
    private val nowMillis: () -> Long = CurrentTimeMillisRef,
) : CrashReportScheduler {
    override suspend fun enqueueStoredReports() {
        repository.getReportsToSend(nowMillis = nowMillis()).forEach { report ->
            val initialDelayMs = (report.createdAt - nowMillis()).coerceAtLeast(0L)
            enqueueWork(report.timestamp, report.eventId, initialDelayMs, ExistingWorkPolicy.KEEP)
        }
    }

    /**
     * One name per event id, so enqueueing the same report twice targets the same unique work.
     */
    private fun workName(eventId: String): String = "$WORK_NAME_PREFIX$eventId"

    override fun enqueue(rowId: Long, eventId: String) {
        enqueueWork(rowId = rowId, eventId = eventId, initialDelayMs = 0L, policy = ExistingWorkPolicy.KEEP)
    }

    override fun enqueueDelayed(rowId: Long, eventId: String, delayMs: Long) {
        enqueueWork(
            rowId = rowId,
            eventId = eventId,
            initialDelayMs = delayMs,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
        )
    }

    private fun enqueueWork(
        rowId: Long,
        eventId: String,
        initialDelayMs: Long,
        policy: ExistingWorkPolicy,
    ) {
        runCatching {
            val request = OneTimeWorkRequest.Builder(CrashReportUploadWorker::class.java)
                .setInputData(
                    workDataOf(
                        CrashReportUploadWorker.ROW_ID_KEY to rowId,
                        CrashReportUploadWorker.EVENT_ID_KEY to eventId,
                    ),
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS,
                )
                .apply {
                    if (initialDelayMs > 0L) {
                        setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                    }
                }
                .build()

            persistentWorker.enqueueUnique(workName(eventId), policy, request)
        }.onFailure { throwable ->
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", throwable)
        }
    }

    private companion object {
        private const val TAG = "CrashReportDelivery"
        private const val WORK_NAME_PREFIX = "moloco_crash_report_"
        /**
         * With exponential backoff starting at 30_000 ms, WorkManager waits about 30 s, then 60 s,
         * then 120 s between retries.
         */
        private const val BACKOFF_MILLIS = 30_000L
    }
}
