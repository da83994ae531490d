/*
 * Sends a crash envelope as an HTTP POST and turns the outcome into a NetworkSendResult.
 * postEnvelope switches to the IO dispatcher, tries to gzip the body, and sets the Sentry envelope
 * content type, an optional auth header and a timeout. It then maps the status code, taking the
 * delay for 429 responses from the Retry-After header. Any exception other than cancellation is
 * logged and becomes Failure.
 */
package com.moloco.sdk.internal.error.crash.data.network

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.DispatcherProvider
import com.moloco.sdk.internal.scheduling.defaultDispatcherProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.withContext

internal class CrashReportNetworkDataSource(
    private val httpClient: HttpClient,
    private val sentryAuth: String? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val dispatcherProvider: DispatcherProvider = defaultDispatcherProvider(),
) : CrashNetworkSource {

    /**
     * The 429 branch comes before the 400..499 range, so rate limiting yields RetryAfter rather
     * than ClientError. Anything not matched, including 3xx and 5xx, is Failure.
     */
    private fun HttpResponse.mapResponse(): NetworkSendResult =
        when (status.value) {
            in 200..299 -> NetworkSendResult.Success
            HTTP_TOO_MANY_REQUESTS -> {
                NetworkSendResult.RetryAfter(parseRetryAfter(headers[HttpHeaders.RetryAfter]))
            }
            in 400..499 -> NetworkSendResult.ClientError(status.value)
            else -> NetworkSendResult.Failure
        }

    /**
     * Retry-After may be a number of seconds or an HTTP date. For example, "1.5" gives 1500 ms,
     * and a date gives its distance from nowMillis(), clamped to 0 when it is already past. The
     * result is null when the header is absent, blank or unparseable.
     */
    private fun parseRetryAfter(header: String?): Long? {
        val raw = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        raw.toDoubleOrNull()?.let { seconds -> return (seconds * 1000.0).toLong().coerceAtLeast(0L) }
        return try {
            // Locale.US makes the day and month names parse in English whatever the device locale
            // is.
            val date = SimpleDateFormat(DATE_FORMAT, Locale.US).parse(raw) ?: return null
            (date.time - nowMillis()).coerceAtLeast(0L)
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun postEnvelope(url: String, envelope: ByteArray): NetworkSendResult =
        withContext(dispatcherProvider.io) {
            try {
                // Compression is best-effort: if it fails, the raw envelope is sent instead.
                val compressed = runCatching { gzip(envelope) }.getOrNull()
                MolocoLogger.info(
                    TAG,
                    "POST crash envelope → $url (${envelope.size} bytes" +
                        (compressed?.let { ", gzip ${it.size} bytes" } ?: "") +
                        ", auth=${sentryAuth != null})",
                )
                MolocoLogger.debugBuildLog(
                    TAG,
                    "Crash envelope body:\n${String(envelope, Charsets.UTF_8)}",
                )
                val response =
                    httpClient.post(url) {
                        // The gzip Content-Encoding header is declared only when the body is compressed.
                        setBody(compressed ?: envelope)
                        if (compressed != null) headers { append(HttpHeaders.ContentEncoding, GZIP_ENCODING) }
                        contentType(ContentType.parse("application/x-sentry-envelope"))
                        sentryAuth?.let { headers { append(SentryDsn.SENTRY_AUTH_HEADER, it) } }
                        com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout(this, TIMEOUT_MILLIS)
                    }
                MolocoLogger.info(TAG, "Crash envelope response: ${response.status.value} from $url")
                response.mapResponse()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MolocoLogger.error(TAG, "Crash report POST failed", e)
                NetworkSendResult.Failure
            }
        }

    /**
     * The initial capacity of half the input size is only a guess; the buffer grows if the output
     * is larger. Closing the stream through use writes the gzip trailer before the bytes are read
     * back.
     */
    private fun gzip(bytes: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream(bytes.size / 2)
        GZIPOutputStream(buffer).use { it.write(bytes) }
        return buffer.toByteArray()
    }

    private companion object {
        const val TAG: String = "CrashReportNetworkDataSource"
        const val TIMEOUT_MILLIS: Long = 10_000L
        const val HTTP_TOO_MANY_REQUESTS: Int = 429
        const val DATE_FORMAT: String = "EEE, dd MMM yyyy HH:mm:ss zzz"
        const val GZIP_ENCODING: String = "gzip"
    }
}
