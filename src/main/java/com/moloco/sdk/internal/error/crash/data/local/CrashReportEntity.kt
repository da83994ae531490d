/*
 * Room table of stored crash reports. A unique index allows only one row per eventId. rowId is
 * generated on insert, and retryCount and lastAttemptTime both start at zero.
 */
package com.moloco.sdk.internal.error.crash.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "crash_report",
    indices = [Index(value = ["eventId"], unique = true)],
)
internal class CrashReportEntity(
    @PrimaryKey(autoGenerate = true)
    val rowId: Long = 0,
    val eventId: String,
    val reportJson: String,
    val crashAppVersion: String,
    val reportingUrl: String,
    // Crash time in Millis
    val crashTime: Long,
    val retryCount: Int = DEFAULT_RETRY_COUNT,
    val lastAttemptTime: Long = 0L,
    val createdAt: Long
) {
    companion object {
        const val DEFAULT_RETRY_COUNT = 0
    }
}
