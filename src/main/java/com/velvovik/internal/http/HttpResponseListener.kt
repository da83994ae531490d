package com.velvovik.internal.http

/** Told the answer of an HTTP call. */
interface HttpResponseListener {
    /**
     * The response can carry a transport error or any status code, so the listener checks both
     * before reading the body.
     */
    fun onReceiveHttpResponse(response: HttpResponse2)
}
