package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.network.CrashNetworkSource
import com.moloco.sdk.internal.error.crash.data.network.NetworkSendResult
import com.moloco.sdk.internal.error.crash.model.EnvelopeWriter
import com.moloco.sdk.internal.error.crash.model.StoredCrashReport
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

private const val logTag = "SendPendingCrashReports"
private const val defaultRetryDelayMs = 60_000L

/** Pause between reports in [sendAllPending]. */
private const val batchDelayMs = 100L

/**
 * Delivers a single stored crash report to the reporting endpoint.
 *
 * For each report the algorithm is:
 * 1. Load the report from the repository — absent is reported as [DeliveryOutcome.Dropped].
 * 2. Validate — blank URL, exhausted attempts, and TTL expiry each cause the report to
 *    be deleted with a [DeliveryOutcome.Dropped] result.
 * 3. Backoff check — if [StoredCrashReport.createdAt] is in the future the report is returned
 *    as a [DeliveryOutcome.Retry] not before that time.
 * 4. Connectivity check — offline sends are skipped without consuming an attempt.
 * 5. Send — the JSON body is wrapped in an envelope and handed to the network source; the
 *    network result decides whether the report is deleted, rescheduled, or its attempts incremented.
 */
public class CrashReportSender(
    private val repository: CrashReportRepository,
    private val networkDataSource: CrashNetworkSource,
    private val currentAppVersionProvider: () -> String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val isNetworkAvailable: () -> Boolean = { true },
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.default },
    private val outcomeListener: (DeliveryOutcome, String) -> Unit = { _, _ -> },
) : CrashDeliverer {

    public override suspend fun sendReport(timestamp: Long, tag: String): DeliveryOutcome {
        val outcome = processReport(timestamp)
        // The listener runs for every outcome, including drops of missing reports.
        outcomeListener(outcome, tag)
        return outcome
    }

    /**
     * Sends all pending reports in a single pass, stopping early if the backend rate-limits.
     *
     * Returns one [DeliveryOutcome] per processed report.
     */
    public override suspend fun sendAllPending(tag: String): List<DeliveryOutcome> {
        // The pending list is fetched once, and each report is then reloaded by timestamp, so a
        // report deleted meanwhile comes back as "missing".
        val pending = repository.findAllPending(nowMillis())
        val outcomes = ArrayList<DeliveryOutcome>()
        for ((index, report) in pending.withIndex()) {
            val outcome = sendReport(report.timestamp, tag)
            outcomes.add(outcome)
            // Only a rate-limited retry carries notBeforeMs, so offline and transient retries keep
            // the batch going while a rate limit ends it at once.
            if (outcome is DeliveryOutcome.Retry && outcome.notBeforeMs != null) {
                MolocoLogger.info(logTag, "sendAllPending stopped early — rate limited (notBeforeMs=${outcome.notBeforeMs})")
                return outcomes
            }
            // Skips the pause after the last report, so a single report incurs no delay.
            if (index < pending.lastIndex) delay(batchDelayMs)
        }
        return outcomes
    }

    private suspend fun processReport(timestamp: Long): DeliveryOutcome {
        val now = nowMillis()
        val report = repository.findByTimestamp(timestamp)
            ?: return DeliveryOutcome.Dropped("missing")

        // An invalid report is deleted before any send, so it is never retried.
        validateReport(report, now)?.let { reason ->
            repository.delete(report.timestamp)
            return DeliveryOutcome.Dropped(reason)
        }

        // The createdAt field doubles as the not-before time set by rescheduleAt, so a future
        // value means a rate-limit backoff is still in effect.
        if (report.createdAt > now) {
            return DeliveryOutcome.Retry(notBeforeMs = report.createdAt)
        }

        // When no network is available, skip without consuming an attempt. A failing
        // availability check is treated as online.
        val isOnline = runCatching { isNetworkAvailable() }.getOrDefault(true)
        if (!isOnline) {
            MolocoLogger.info(logTag, "Offline — deferring crash report delivery (no attempt consumed)")
            return DeliveryOutcome.Retry(notBeforeMs = null)
        }

        val envelope = EnvelopeWriter.buildEnvelope(
            eventId = report.eventId,
            sentAt = EnvelopeWriter.formatTimestamp(epochMillis = now),
            reportJson = patchAppVersionMismatch(report),
        )
        return when (val networkResult = networkDataSource.send(report.reportingUrl, envelope)) {
            NetworkSendResult.Delivered -> {
                repository.delete(report.timestamp)
                DeliveryOutcome.Success
            }
            is NetworkSendResult.RateLimited -> {
                // Rate limiting pushes the report out by the server's retry-after, or by one
                // minute if none was given, and does not consume an attempt. For example, with
                // now=1_000_000 and no retry-after, notBefore is 1_060_000.
                val notBefore = now + (networkResult.retryAfterMs ?: defaultRetryDelayMs)
                repository.rescheduleAt(report.timestamp, notBefore)
                DeliveryOutcome.Retry(notBeforeMs = notBefore)
            }
            is NetworkSendResult.Rejected -> {
                repository.delete(report.timestamp)
                DeliveryOutcome.Dropped("api_error")
            }
            is NetworkSendResult.TransientFailure -> {
                // A transient failure consumes an attempt, so once attempts reach the max the
                // report is dropped as "max_attempts" on a later pass.
                repository.incrementAttempts(report.timestamp)
                DeliveryOutcome.Retry(notBeforeMs = null)
            }
        }
    }

    private fun patchAppVersionMismatch(report: StoredCrashReport): String {
        val currentVersion = currentAppVersionProvider()
        // An empty current version or a matching crash version sends the stored body unchanged,
        // with no parse.
        if (currentVersion.isEmpty() || currentVersion == report.crashAppVersion) return report.reportJson

        return try {
            // A body that is not a JSON object, or whose tags or extra entry is not an object,
            // throws here and falls through to the unpatched body.
            val root = Json.parseToJsonElement(report.reportJson).jsonObject
            val tags = root[tagsKey].nonNullTags().toMutableMap()
                .also { it["appVersionMismatch"] = JsonPrimitive("true") }
            val extra = root[extraKey].nonNullTags().toMutableMap()
                .also { it["crashFromOlderAppVersion"] = JsonPrimitive(report.crashAppVersion) }
            // Only tags and extra are replaced. Every other top-level key is kept, and tags and
            // extra are created if absent.
            JsonObject(root.toMutableMap().also {
                it[tagsKey] = JsonObject(tags)
                it[extraKey] = JsonObject(extra)
            }).toString()
        } catch (e: Exception) {
            MolocoLogger.error(logTag, "appVersionMismatch patch failed, sending unpatched report", e)
            report.reportJson
        }
    }

    /** Returns a drop reason drawn from a fixed set of known low-cardinality strings. */
    private fun validateReport(report: StoredCrashReport, now: Long): String? {
        val limits = tunables()
        if (report.reportingUrl.isBlank()) return "bad_url"
        if (report.attempts >= limits.maxDeliveryAttemptsValue) return "max_attempts"
        // Age is measured from updatedAt, not createdAt, so a reschedule or attempt update can
        // extend a report's lifetime.
        if (report.updatedAt < now - limits.reportTtlMsValue) return "expired"
        return null
    }

    private companion object {
        private const val tagsKey = "tags"
        private const val extraKey = "extra"

        /**
         * A missing key gives an empty object. A JSON null is not Kotlin null, so it throws and
         * triggers the unpatched fallback.
         */
        private fun JsonElement?.nonNullTags(): JsonObject =
            this?.jsonObject ?: JsonObject(emptyMap())
    }
}
