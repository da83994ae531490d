package com.velvovik.internal.services

import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/** A failed impression or show (code 128 with the error), reported to the mediation server. */
internal class AdFailureEvent(
    private val flags: Int,
    private val casId: String,
    private val error: AdError?,
    private val format: AdFormat,
    private val criteria: Int,
    private val unitId: String?,
    private val code: Int,
) : Runnable {
    /**
     * Without an error, the report goes with code 64.
     */
    constructor(flags: Int, casId: String, format: AdFormat, criteria: Int, unitId: String?) :
            this(flags, casId, null, format, criteria, unitId, 64)

    override fun run() {
        // A null report means nothing is sent.
        val report = MainAdManager.createReport(code, casId) ?: return
        report.setFormat(format)
        report.writer.name("flags").value(flags).name("source").value(criteria).name("unit").string(unitId)
        // The error code and message are written only when there is an error.
        if (error != null) report.writer.name("error_code").value(error.code).name("error").string(error.message)
        report.run()
    }
}

/** A failed load of a unit, reported to the mediation server. */
internal class LoadErrorEvent(
    private val flags: Int,
    private val casId: String,
    private val format: AdFormat,
    private val info: MediationSourceInfo,
    private val error: AdError,
) : Runnable {
    override fun run() {
        // A load error is reported with code 3.
        val report = MainAdManager.createReport(3, casId) ?: return
        report.setFormat(format)
        report.writer.name("flags").value(flags).name("source").value(info.sourceId)
            .name("unit").string(info.identifier).name("error_code").value(error.code)
        report.run()
    }
}

/** A loaded ad kept in the SDK's ad log until it expires. */
internal class TimedAdEntry(@JvmField val ad: MediationAd, @JvmField val expiresAt: Long)

/** The ads the SDK loaded, kept for the debug tools. */
internal class AdLog {
    @JvmField val lock = Any()
    @JvmField val entries = ArrayList<TimedAdEntry>()

    fun add(ad: MediationAd) {
        // entries is guarded by lock; readers must synchronise on it too.
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Expired entries are dropped only here, when a new ad is added.
            entries.removeAll { it.expiresAt < now }
            // Each entry lives 3 × 3,600,000 = 10,800,000 ms, which is three hours.
            entries.add(TimedAdEntry(ad, now + 3 * 3_600_000L))
        }
    }
}
