/*
 * Builds the crash-reporting tunables from remote config: each key goes through readIntTunable,
 * which clamps the value into a per-key range and falls back to the DEFAULT value.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.services.config.RemoteConfigSource

internal fun RemoteConfigSource.parseTunables(): CrashReportingTunables {
    val defaults = CrashReportingTunables.DEFAULT
    // TTL is read in days: the 10-day default becomes 10, the value is clamped to 1..90, then
    // multiplied as a Long, so "0" gives 1 day, 86,400,000 ms.
    return CrashReportingTunables(
        maxStoredReports = readIntTunable(
            this, CrashReportingTunables.MAX_STORED_REPORTS_KEY, defaults.maxStoredReports, 1..200,
        ),
        maxDeliveryAttempts = readIntTunable(
            this, CrashReportingTunables.MAX_DELIVERY_ATTEMPTS_KEY, defaults.maxDeliveryAttempts, 1..50,
        ),
        reportTtlMs = readIntTunable(
            this,
            CrashReportingTunables.REPORT_TTL_DAYS_KEY,
            (defaults.reportTtlMs / 24L / 60 / 60 / 1000).toInt(),
            1..90,
        ) * (24L * 60 * 60 * 1000),
        maxAnrsPerScan = readIntTunable(
            this, CrashReportingTunables.MAX_ANRS_PER_SCAN_KEY, defaults.maxAnrsPerScan, 1..16,
        ),
        maxThreadsPerAnr = readIntTunable(
            this, CrashReportingTunables.MAX_THREADS_PER_ANR_KEY, defaults.maxThreadsPerAnr, 1..250,
        ),
        maxFramesPerStack = readIntTunable(
            this, CrashReportingTunables.MAX_FRAMES_PER_STACK_KEY, defaults.maxFramesPerStack, 1..250,
        ),
        maxCauseChainDepth = readIntTunable(
            this, CrashReportingTunables.MAX_CAUSE_DEPTH_KEY, defaults.maxCauseChainDepth, 1..20,
        ),
    )
}

private fun readIntTunable(
    source: RemoteConfigSource,
    key: String,
    default: Int,
    range: IntRange,
): Int {
    val parsed = runCatching {
        source.getString(key)?.trim()?.toIntOrNull()
    }.getOrNull()
    // For the stored-reports key, " 300 " trims and parses to 300, then clamps to 200; null,
    // non-numeric text or a throwing getString gives the default.
    return parsed?.coerceIn(range) ?: default
}
