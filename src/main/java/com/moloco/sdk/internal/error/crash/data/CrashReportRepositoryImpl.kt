/*
 * Keeps crash reports in a local data source and returns the ones still to be sent, reading its
 * limits from the tunables on each call. saveReport serializes the report, deletes the oldest
 * stored rows so the new one fits under maxStoredReports, and then inserts it. getReportsToSend
 * asks the data source to prune old or over-attempted rows before it reads every remaining report.
 * The other methods pass straight through to the data source.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSource
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReport2
import com.moloco.sdk.internal.error.crash.model.ReportSerializer

internal class CrashReportRepositoryImpl(
    private val localDataSource: CrashReportLocalDataSource,
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.default() },
) : CrashReportRepository {

    override fun saveReport(
        report: CrashReport,
        crashAppVersion: String,
        reportingUrl: String,
        createdAt: Long,
    ): Long? {
        return try {
            val reportJson = ReportSerializer.serialize(report)
            val storedReportCount = localDataSource.countReports()
            val maxStoredReports = tunables().maxStoredReports
            // The + 1 leaves room for the row about to be inserted. With 10 stored and a max of
            // 10, the result is 1, so one oldest row goes and the count stays at 10. With 3
            // stored, the result is -6 and nothing is deleted.
            val overflowCount = storedReportCount - maxStoredReports + 1
            if (overflowCount > 0) {
                localDataSource.deleteOldest(overflowCount)
            }
            localDataSource.insertReport(
                eventId = report.eventId,
                // convert SECONDS to MILLIS
                crashTime = report.crashTimeSeconds * 1000L,
                reportingUrl = reportingUrl,
                crashAppVersion = crashAppVersion,
                reportJson = reportJson,
                createdAt = createdAt
            )
        } catch (e: Throwable) {
            // No rethrow; any failure yields null
            null
        }
    }

    override suspend fun markSent(reportId: Long, sentAt: Long) {
        localDataSource.markSent(reportId, sentAt)
    }

    override suspend fun deleteAllBefore(threshold: Long) {
        localDataSource.deleteAllBefore(threshold)
    }

    override suspend fun getReportsToSend(currentTimeStamp: Long): List<CrashReport2> {
        val tunables = tunables()
        // The cutoff is the current time minus the report TTL. For example, now = 100000 with a
        // TTL of 60000 gives 40000, and that value is passed along with maxDeliveryAttempts.
        val infimumCreatedAtTime = currentTimeStamp - tunables.reportTtlMs
        localDataSource.deleteReportsBefore(infimumCreatedAtTime, tunables.maxDeliveryAttempts)
        return localDataSource.getAllReports()
    }

    override suspend fun deleteReport(id: Long) {
        localDataSource.deleteReport(id)
    }

    override suspend fun getReportById(reportId: Long): CrashReport2? =
        localDataSource.getReportById(reportId)
}
