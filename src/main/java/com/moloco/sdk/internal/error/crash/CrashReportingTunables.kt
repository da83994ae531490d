package com.moloco.sdk.internal.error.crash

/**
 * Snapshot of all crash-reporting tunables, parsed from remote config.
 *
 * Unparsed keys fall back to [DEFAULT]. Out-of-range keys are clamped into their range.
 *
 * @property maxStoredReports Cap on stored crash reports.
 * @property maxDeliveryAttempts Per-report delivery attempts.
 * @property reportTtlMs Time to live of a stored report.
 * @property maxAnrsPerScan Most recent ANR exits converted per scan.
 * @property maxThreadsPerAnr Most threads kept per converted ANR.
 * @property maxFramesPerStack Most frames kept per thread.
 * @property maxCauseChainDepth Max level for captured exception cause chain.
 */
internal data class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
) {
    companion object {

        const val MAX_STORED_REPORTS_KEY = "CrashReportingMaxStoredReports"
        const val MAX_DELIVERY_ATTEMPTS_KEY = "CrashReportingMaxDeliveryAttempts"
        /**
         * The TTL is configured in whole days and converted to milliseconds when parsed, so this
         * key holds days while the field holds milliseconds.
         */
        const val REPORT_TTL_DAYS_KEY = "CrashReportingReportTtlDays"
        const val MAX_ANRS_PER_SCAN_KEY = "CrashReportingMaxAnrsPerScan"
        const val MAX_THREADS_PER_ANR_KEY = "CrashReportingMaxThreadsPerAnr"
        const val MAX_FRAMES_PER_STACK_KEY = "CrashReportingMaxFramesPerStack"
        const val MAX_CAUSE_DEPTH_KEY = "CrashReportingMaxCauseDepth"

        /**
         * 86,400,000 ms, so the default ten-day TTL is 864,000,000 ms.
         */
        private const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

        /**
         * Used both as the fallback snapshot and as the source of per-key defaults inside
         * parseTunables, so changing a value here changes both.
         */
        val DEFAULT = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10L * MILLIS_PER_DAY,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
        )
    }
}
