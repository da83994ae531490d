/*
 * Supplies recent process-exit records for ExitInfoSource. getRecentExits checks the API level,
 * then queryExitReasons asks ActivityManager for up to limit exits and copies each into an
 * ExitInfoRecord.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/** Reads [ApplicationExitInfo] records on API 30+; returns empty list below or on failure. */
internal class AnrExitInfoSource(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : ExitInfoSource {

    override fun getRecentExits(limit: Int): List<ExitInfoSource.ExitInfoRecord> {
        // Below API 30 the exit-info API is absent, so no system service is touched.
        if (sdkIntProvider() < Build.VERSION_CODES.R) {
            return emptyList()
        }
        // Any exception from the query yields an empty list rather than propagating.
        return runCatching { queryExitReasons(limit) }
            .getOrDefault(emptyList())
    }

    // The lint check is suppressed because the API-level guard lives in getRecentExits.
    @SuppressLint("NewApi")
    private fun queryExitReasons(limit: Int): List<ExitInfoSource.ExitInfoRecord> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()

        val raw = am.getHistoricalProcessExitReasons(null, 0, limit)

        return raw.map { info ->
            ExitInfoSource.ExitInfoRecord(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                // A failure reading the trace stream substitutes null.
                traceInputStream = runCatching { info.traceInputStream }.getOrNull(),
            )
        }
    }
}
