package com.moloco.sdk.internal.error.crash.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Writes a Sentry event envelope: envelope header, item header, item payload.
 */
internal object EnvelopeWriter {

    const val CONTENT_TYPE = "application/x-sentry-envelope"
    const val EVENT_TYPE = "event"

    /**
     * 32 lowercase hex characters with the dashes removed, e.g. "3f2a...9c" instead of the
     * 36-character UUID form.
     */
    fun newEventId(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; output is always UTC,
     * e.g. 0 gives "1970-01-01T00:00:00.000Z".
     */
    fun formatTimestamp(millis: Long): String =
        SimpleDateFormat(DATE_PATTERN, Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(millis)

    fun buildEnvelope(
        eventId: String,
        sentAt: String,
        reportJson: String,
    ): ByteArray {
        // Length must count UTF-8 bytes, not characters: "é" is one char but two bytes.
        val payloadBytes = reportJson.toByteArray(Charsets.UTF_8)

        val envelopeHeader = buildJsonObject {
            put("event_id", eventId)
            put("sent_at", sentAt)
        }.toString()

        val itemHeader = buildJsonObject {
            put("type", EVENT_TYPE)
            put("length", payloadBytes.size)
        }.toString()

        // Each header line is terminated by "\n"; no trailing newline after the payload.
        val headers = "$envelopeHeader\n$itemHeader\n".toByteArray(Charsets.UTF_8)

        return headers + payloadBytes
    }

    /** ISO-8601 timestamp in UTC with millisecond precision. */
    const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
}
