/*
 * Almost every method forwards to CrashReportDao unchanged. The added logic is building an entity
 * on insert, turning a -1 insert id into null, and copying entity fields into CrashReport2.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReport2

/**
 * Local data source for crash report records.
 *
 * This class wraps `CrashReportDao` access and maps stored entities to the crash report model.
 */
internal class CrashReportLocalDataSourceImpl(
    private val dao: CrashReportDao,
) : CrashReportLocalDataSource {

    override suspend fun getReportById(reportId: Long): CrashReport2? {
        return dao.getReportById(reportId)?.let(::toModel)
    }

    /**
     * The second argument is passed to the dao as it is. The repository supplies its sentAt value
     * here, despite this parameter's name.
     */
    override suspend fun markSent(reportId: Long, createdAt: Long) { dao.markSent(reportId, createdAt) }

    override fun countReports(): Int = dao.countReports()

    override fun insertReport(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        crashTime: Long,
        createdAt: Long
    ): Long? {
        // rowId is left at its default 0 so Room generates it, and retryCount and lastAttemptTime
        // also take their zero defaults. A returned id of -1 becomes null, so callers only see
        // real row ids.
        return dao.insert(
            entity = CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                crashTime = crashTime,
                createdAt = createdAt
            )
        ).takeIf { it != NO_ID }
    }

    override fun deleteOldest(numberOfReportsToDelete: Int) {
        dao.deleteOldest(limit = numberOfReportsToDelete)
    }

    override suspend fun deleteReportsBefore(minimumCreatedAt: Long, maxDeliveryAttempts: Int): Int {
        return dao.deleteReportsBefore(
            minimumCreatedAt = minimumCreatedAt,
            maxDeliveryAttempts = maxDeliveryAttempts
        )
    }

    /**
     * Despite its name, this Long receives the row id that the repository's deleteReport(id)
     * passes in.
     */
    override suspend fun deleteReport(eventId: Long) {
        dao.deleteReport(eventId)
    }

    override suspend fun deleteAllBefore(threshold: Long) {
        dao.deleteAllBefore(threshold)
    }

    override suspend fun getAllReports(): List<CrashReport2> {
        return dao.getAllReports().map(::toModel)
    }

    /**
     * Fields are passed by position, so this order must match CrashReport2's constructor.
     * Reordering either side could silently swap values of the same type, such as the four String
     * columns or the Long times.
     */
    private fun toModel(entity: CrashReportEntity): CrashReport2 {
        return CrashReport2(
            entity.rowId,
            entity.eventId,
            entity.reportJson,
            entity.crashAppVersion,
            entity.reportingUrl,
            entity.crashTime,
            entity.retryCount,
            entity.lastAttemptTime,
            entity.createdAt
        )
    }

    companion object {
        @Deprecated("Use the nullable api instead")
        private const val NO_ID = -1L
    }
}
