/*
 * Fires a tracking URL asynchronously and retries failed attempts with a growing delay. run()
 * takes the stored builder and enqueues it with this object as the callback. onFailure stores a
 * fresh builder and either reposts this task after the current delay or queues it until
 * connectivity returns. A response, or giving up, passes the URL to the tracking callback.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class TrackingRequest : Runnable, Callback {
    val trackingCallback: MediationTrackingURLCallback?

    var requestBuilder: Request.Builder?

    var retryDelayMillis = 2_000

    val logger: DebugUnit

    constructor(trackingURL: String, callback: MediationTrackingURLCallback?) {
        requestBuilder = HttpClientHelper.addUserAgent(Request.Builder().url(trackingURL))
        logger = AppServices.logger
        trackingCallback = callback
    }

    /**
     * Creates a request with no tracking callback and a caller-chosen starting delay. A delay of 0
     * or less disables retries entirely.
     */
    constructor(validBuilder: Request.Builder?, logger: DebugUnit, retryDelay: Int) {
        requestBuilder = validBuilder
        this.logger = logger
        this.retryDelayMillis = retryDelay
        trackingCallback = null
    }

    override fun onFailure(call: Call, e: IOException) {
        val requestURL = call.request().url

        logger.debug(
            StringUtils.newBuilder("Http response error from " + requestURL.host, ' ')
                .append(Log.getStackTraceString(e)).toString(),
            2
        )

        // Retries happen only while the delay is within 1..150000 ms. When connectivity is down,
        // the task is queued without growing the delay.
        if (retryDelayMillis in 1..150_000) {
            requestBuilder = call.request().newBuilder()
            if (AppServices.connectivity.isAvailable()) {
                CASHandler.post(retryDelayMillis, this)
                retryDelayMillis *= 4
            } else {
                AppServices.connectivity.addToQueue(this)
            }
        } else {
            // Once retrying stops, the callback is invoked with the URL just as it is after a
            // response.
            trackingCallback?.onTrackingURLSuccess(requestURL.toString())
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val requestURL = call.request().url
        logger.debug("Http response ${response.code} from ${requestURL.host}", 2)
        // Only the body is closed, to free the connection. Any status code counts as delivered.
        response.body?.close()
        trackingCallback?.onTrackingURLSuccess(requestURL.toString())
    }

    override fun run() {
        // The builder is taken and cleared, so a repeated run does nothing until onFailure stores
        // a new one.
        val builder = requestBuilder ?: return
        requestBuilder = null

        HttpClientHelper.enqueueAsync(builder, this, logger)
    }
}
