/*
 * Holds the one shared OkHttp client and the helpers that build, send and decode its requests.
 * Callers build a Request.Builder, pass it through addUserAgent and postJson or postBytes as
 * needed, then send it with executeSync or enqueueAsync. Both of these force the network cache
 * policy and set the language and charset headers. readBodyString turns a response into text,
 * unpacking gzip by hand when the header and the magic bytes both say so. The client runs calls on
 * the CASHandler IO executor.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ContentException
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

object HttpClientHelper {

    /**
     * The HTTP cache is disabled, and every call is bounded by a 15 s total timeout plus the
     * per-phase connect, read and write timeouts.
     */
    val client = OkHttpClient.Builder()
        .cache(null)
        .run {
            val handler = CASHandler
            val executor = handler.ioExecutor
            // The dispatcher reuses the shared IO executor and allows one request at a time per
            // host. Its total limit equals the executor's core pool size, so queued calls wait
            // instead of piling up threads.
            dispatcher(Dispatcher(executor).apply {
                maxRequestsPerHost = 1
                maxRequests = executor.corePoolSize
            })
        }
        .connectionPool(ConnectionPool(3, 15L, TimeUnit.SECONDS))
        .addInterceptor(RetryInterceptor())
        .followSslRedirects(true)
        .followRedirects(true)
        .retryOnConnectionFailure(false)
        .callTimeout(15L, TimeUnit.SECONDS)
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .build()

    /**
     * Logs the status, host and elapsed milliseconds at debug level 2, then returns the body text,
     * or null when the response has no body.
     */
    fun readBodyString(response: Response): String? {
        val logger = AppServices.logger
        if (logger.isDebugLogEnabled(2)) {
            logger.debug(
                "Http response ${response.code}" +
                        " from ${response.request.url.host}" +
                        " [${System.currentTimeMillis() - response.sentRequestAtMillis} ms]",
                2
            )
        }

        val body = response.body ?: return null
        // The header must equal "gzip" exactly. Any other encoding value takes the plain
        // body.string() path.
        return if (response.header("content-encoding") == "gzip") {
            var byteArray = body.bytes()

            // Decompress only when the body really starts with the gzip magic bytes
            if (byteArray.size >= 2 && byteArray[0] == 0x1F.toByte() && byteArray[1] == 0x8B.toByte()) {
                // Reads 1024-byte chunks until read returns 0 or -1. A corrupt stream throws out
                // of this method to the caller.
                byteArray = ByteArrayOutputStream().use { outStream ->
                    GZIPInputStream(ByteArrayInputStream(byteArray)).use { gzipIn ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        while (gzipIn.read(buffer).also { len = it } > 0) {
                            outStream.write(buffer, 0, len)
                        }
                    }
                    outStream.toByteArray()
                }
            }

            val mediaType = body.contentType()
            // Uses the charset from Content-Type, or UTF-8 when there is no media type or it names
            // no charset.
            val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            String(byteArray, charset)
        } else body.string()
    }

    fun addUserAgent(builder: Request.Builder): Request.Builder = builder.apply {
        AppServices.info.userAgent?.let { header("User-Agent", it) }
    }

    /**
     * Encodes the JSON as UTF-8 bytes and sends them through postBytes with a JSON content type.
     */
    fun postJson(builder: Request.Builder, body: String, compress: Boolean): Request.Builder {
        val byteArray = body.toByteArray(Charsets.UTF_8)
        return postBytes(builder, byteArray, compress, "application/json; charset=utf-8")
    }

    fun postBytes(
        builder: Request.Builder,
        body: ByteArray,
        compress: Boolean,
        contentType: String
    ): Request.Builder {
        builder.header("Content-Type", contentType)
        builder.header("Accept", "application/json")

        // Content-Encoding: gzip is only set after compression succeeds. On any other failure the
        // error is reported and the raw bytes go out without that header, so the server never gets
        // a mislabelled body.
        val requestBody =
            if (compress) try {
                val gzip = gZipRequestBody(body)
                builder.header("Content-Encoding", "gzip")
                RequestBody.create(null, gzip)
            } catch (e: AssertionError) {
                // AssertionError is rethrown as-is instead of being absorbed by the uncompressed
                // fallback.
                throw e
            } catch (e: Throwable) {
                ContentException.report(
                    e,
                    StringBuilder("GZip body "),
                    AppServices.logger,
                    6
                )
                RequestBody.create(null, body)
            }
        else
            RequestBody.create(null, body)
        return builder.post(requestBody)
    }

    /**
     * Runs the call on the calling thread and returns the live Response. As with any OkHttp
     * response, the caller must close it.
     */
    fun executeSync(builder: Request.Builder, logger: DebugUnit): Response {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        val request = builder.build()
        if (MediationAdFactory.isDevLogsEnabled()) {
            logger.debug("(D) Request: ${request.url}", 2)
        }

        return client.newCall(request).execute()
    }

    /**
     * Same header and cache setup as executeSync, but the call runs on the dispatcher and the
     * result arrives through the callback.
     */
    fun enqueueAsync(builder: Request.Builder, callback: Callback, logger: DebugUnit) {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        val request = builder.build()
        if (MediationAdFactory.isDevLogsEnabled()) {
            logger.debug("(D) Request: ${request.url}", 2)
        }

        client.newCall(request).enqueue(callback)
    }
}
