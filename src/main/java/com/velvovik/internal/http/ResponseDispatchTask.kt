/*
 * Runnable that either sends an HTTP request or hands a finished response to a listener. Built
 * with a request builder, run() executes the call on the current thread. It then posts a new task
 * of this class, carrying an HttpResponse2, to CASHandler, which delivers it. Success and failure
 * both reach the listener through that second task. Without a listener, failures are only reported
 * to the logger.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ContentException
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import okhttp3.CacheControl
import okhttp3.Request

class ResponseDispatchTask : Runnable {

    /**
     * Cleared on first use, so running the same task again sends nothing.
     */
    var requestBuilder: Request.Builder?
    val listener: HttpResponseListener?
    val response: HttpResponse2?

    constructor(listener: HttpResponseListener?, response: HttpResponse2?) {
        this.requestBuilder = null
        this.listener = listener
        this.response = response
    }

    constructor(requestBuilder: Request.Builder, listener: HttpResponseListener?) {
        this.requestBuilder = requestBuilder
        this.listener = listener
        this.response = null
    }

    override fun run() {
        val response = response
        if (response != null) {
            listener?.onReceiveHttpResponse(response)
            return
        }

        val builder = requestBuilder ?: return
        requestBuilder = null

        builder.header("Accept-Language", "en-US")
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        var request = builder.build()
        // JSON content and accept headers are added only when the request has a body, so GET
        // requests are left unchanged.
        if (request.body != null) {
            request = request.newBuilder()
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .build()
        }

        if (MediationAdFactory.isDevLogsEnabled()) {
            AppServices.logger.debug(
                "(D) Request: ${request.url}",
                2
            )
        }

        // Stays 0 if the call fails before any response arrives. Otherwise the failure carries the
        // real status.
        var code = 0
        val error = runCatching {
            HttpClientHelper.client.newCall(request).execute().use {
                code = it.code
                AppServices.logger.debug(
                    "Http response ${code} from ${request.url.host}",
                    2
                )

                listener?.let { listener ->
                    val body =
                        if (code == 204 || code == 304) ByteArray(0)
                        else it.body?.bytes()

                    val dispatcher = CASHandler
                    dispatcher.post(
                        ResponseDispatchTask(
                            listener,
                            HttpResponse2(code, body, null, 0)
                        )
                    )
                }
            }
        }.exceptionOrNull() ?: return

        val listener = listener
        if (listener != null) {
            val dispatcher = CASHandler
            dispatcher.post(ResponseDispatchTask(listener, HttpResponse2(code, null, error, 0)))
        } else {
            ContentException.report(
                error,
                StringUtils.newBuilder("Http response error from " + request.url.host, ' '),
                AppServices.logger,
                2
            )
        }
    }
}
