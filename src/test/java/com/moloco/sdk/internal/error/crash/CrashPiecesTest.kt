/*
 * Checks each piece of the SDK's crash reporting on its own. It covers thread-dump parsing,
 * recognising the SDK's classes in stacks, and turning a DSN into an endpoint and auth header. It
 * also covers reading remote tunables, resolving config, the stored ANR watermark, the envelope
 * format, and mapping delivery outcomes to metrics. Inputs are built inline, and only the
 * watermark test uses app storage through Robolectric.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.configs.ConfigSettings
import com.moloco.sdk.internal.error.crash.delivery.DeliveryOutcome
import com.moloco.sdk.internal.error.crash.delivery.ReportOutcomeRef
import com.moloco.sdk.internal.error.crash.anr.AnrTraceParser
import com.moloco.sdk.internal.error.crash.anr.SharedPrefsWatermarkStore
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn
import com.moloco.sdk.internal.error.crash.model.EnvelopeWriter
import com.moloco.sdk.internal.services.config.RemoteConfigSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashPiecesTest {

    @Test
    fun threadDumpIsParsedIntoThreadsAndFrames() {
        // The dump has two thread headers. The "|" detail line and the "- waiting to lock" line
        // are not frames, so main gets exactly two frames. "(Native Method)" and "(Unknown
        // Source)" leave the file name null.
        val dump = """
            "main" prio=5 tid=1 Blocked
              | group="main" sCount=1
              at com.example.Foo.bar(Foo.java:42)
              at com.example.Foo.<init>(Native Method)
              - waiting to lock <0x1> held by thread 2
            "worker" daemon prio=5 tid=7 Runnable
              at a.B.c(Unknown Source)
        """.trimIndent()
        val parser = AnrTraceParser()
        val threads = parser.parseThreadDump(dump)
        assertEquals(listOf("main", "worker"), threads.map { it.name })
        // The main thread's tid=1 becomes threadId 1, and the last word of its header becomes the
        // state.
        val main = parser.findMainThread(threads)!!
        assertEquals(1L, main.threadId)
        assertEquals("Blocked", main.state)
        assertEquals(2, main.frames.size)
        assertEquals("Foo.java", main.frames[0].fileName)
        assertEquals(42, main.frames[0].lineNumber)
        assertEquals("<init>", main.frames[1].methodName)
        assertNull(main.frames[1].fileName)
        assertNull(threads[1].frames[0].fileName)
        // Text with no thread header yields an empty list rather than an error.
        assertTrue(parser.parseThreadDump("no dump here").isEmpty())
    }

    @Test
    fun stackFilterKnowsTheSdkAndItsAdapters() {
        // The network's adapter package counts as SDK code, and so does com.moloco.sdk, but the
        // sibling package com.moloco.other does not.
        assertTrue(CrashStackFilter.isMolocoClassName("com.ironsource.adapters.moloco.rewarded.X"))
        assertTrue(CrashStackFilter.isMolocoClassName("com.moloco.sdk.publisher.Moloco"))
        assertFalse(CrashStackFilter.isMolocoClassName("com.moloco.other.X"))
        assertTrue(CrashStackFilter.isInCrashPackage("com.moloco.sdk.internal.error.crash.anr.X"))
    }

    @Test
    fun dsnGivesEnvelopeEndpointAndAuth() {
        // Spaces around the DSN are trimmed. The key before "@" goes into the auth header, and the
        // last path segment, 42, becomes the project in /api/42/envelope/, with host and port
        // kept. A DSN that is empty or has no key gives null.
        val dsn = SentryDsn.parse(" https://key1@127.0.0.1:8080/path/42 ")!!
        assertEquals("https://127.0.0.1:8080/api/42/envelope/", dsn.endpoint)
        assertEquals("Sentry sentry_key=key1, sentry_version=7", dsn.authHeader)
        assertNull(SentryDsn.parse(""))
        assertNull(SentryDsn.parse("https://127.0.0.1/42"))
    }

    @Test
    fun tunablesAreClampedAndConfigResolved() {
        // The value 500 is capped at 200, and the unparsable "x" falls back to the default. A TTL
        // of 2 days becomes 172,800,000 ms.
        val values = mapOf(
            CrashReportingTunables.MAX_STORED_REPORTS_KEY to "500",
            CrashReportingTunables.MAX_DELIVERY_ATTEMPTS_KEY to "x",
            CrashReportingTunables.REPORT_TTL_DAYS_KEY to "2",
            "CrashReportingWmDeliveryDisabled" to "true",
        )
        val source = object : RemoteConfigSource {
            override fun getString(key: String): String? = values[key]
        }
        val tunables = source.parseTunables()
        assertEquals(200, tunables.maxStoredReports)
        assertEquals(CrashReportingTunables.DEFAULT.maxDeliveryAttempts, tunables.maxDeliveryAttempts)
        assertEquals(2L * 24 * 60 * 60 * 1000, tunables.reportTtlMs)
        assertTrue(source.isWmDeliveryDisabled)
        assertFalse(source.isScanDeliveryDisabled)

        // With the first argument true, the remote value is used only when enabled, and "local" is
        // ignored even when remote is disabled. With it false, the remote value is skipped, the
        // blank " " is passed over and "debug" wins. With no further candidates the result is
        // null.
        assertNull(resolveConfig(true, ConfigSettings(false, "remote"), "local"))
        assertEquals("remote", resolveConfig(true, ConfigSettings(true, "remote"))!!.value)
        assertEquals("debug", resolveConfig(false, ConfigSettings(true, "remote"), " ", "debug")!!.value)
        assertNull(resolveConfig(false, ConfigSettings(true, "remote")))
    }

    @Test
    fun anrWatermarkNeverGoesBack() {
        val store = SharedPrefsWatermarkStore(RuntimeEnvironment.getApplication())
        assertEquals(0L, store.getWatermarkMs())
        // Setting 100 after 200 leaves 200, because the watermark only moves forward.
        store.setWatermarkMs(200L)
        store.setWatermarkMs(100L)
        assertEquals(200L, store.getWatermarkMs())
    }

    @Test
    fun envelopeHasTwoHeaderLinesAndCountsPayloadBytes() {
        val id = EnvelopeWriter.newEventId()
        // The event id is 32 characters. Time 0 formats as UTC ISO-8601 with milliseconds.
        assertEquals(32, id.length)
        assertEquals("1970-01-01T00:00:00.000Z", EnvelopeWriter.formatTimestamp(0L))
        // The payload {"m":"é"} is 9 characters but 10 UTF-8 bytes, since é takes two bytes. The
        // item header's length counts bytes, so it reads 10.
        val text = String(EnvelopeWriter.buildEnvelope(id, "t", "{\"m\":\"é\"}"), Charsets.UTF_8)
        val lines = text.split("\n")
        assertEquals("{\"event_id\":\"$id\",\"sent_at\":\"t\"}", lines[0])
        assertEquals("{\"type\":\"event\",\"length\":10}", lines[1])
        assertEquals("{\"m\":\"é\"}", lines[2])
    }

    @Test
    fun deliveryOutcomesBecomeSentMetricsAndRetriesNone() {
        val events = mutableListOf<CountEvent>()
        val metrics = CrashMetrics(object : MetricsRecorder {
            override fun recordCountEvent(event: CountEvent) {
                events += event
            }
        })
        val outcomes = ReportOutcomeRef(metrics)
        // Success records an event tagged with its delivery path, Retry records nothing, and the
        // expired drop records a failure with its reason and no path. That makes two events.
        outcomes(DeliveryOutcome.Success, "workmanager")
        outcomes(DeliveryOutcome.Retry(null), "workmanager")
        outcomes(DeliveryOutcome.Dropped(DeliveryOutcome.Dropped.EXPIRED), "app_start_scan")
        assertEquals(2, events.size)
        assertEquals(mapOf("Result" to "success", "DeliveryPath" to "workmanager"), events[0].tags)
        assertEquals(mapOf("Result" to "failure", "Reason" to "expired"), events[1].tags)
        // A failing recorder never reaches the caller.
        CrashMetrics(object : MetricsRecorder {
            override fun recordCountEvent(event: CountEvent) = throw IllegalStateException()
        }).recordCrashDetected()
    }
}
