/*
 * Application-level OkHttp interceptor that repeats a request once when the first attempt fails
 * with one of several dropped-connection errors. All other errors propagate.
 */
package com.velvovik.internal.http

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import okhttp3.internal.http2.StreamResetException
import java.io.EOFException
import java.net.SocketException
import javax.net.ssl.SSLException

class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            chain.proceed(request)
        } catch (e: Throwable) {
            // Matches an EOF (direct or as the cause), a connection reset on a plain or SSL
            // socket, an HTTP/2 refused stream or a shut-down connection. The retry is a single
            // proceed, and if it throws, that exception reaches the caller.
            when {
                e is EOFException
                        || e.cause is EOFException
                        || e is SocketException && e.message?.contains("Connection reset") == true
                        || e is StreamResetException && e.message?.contains("REFUSED_STREAM") == true
                        || e is ConnectionShutdownException
                        || e is SSLException && e.message?.contains("Connection reset by peer") == true

                -> chain.proceed(request)

                else -> throw e
            }
        }
    }
}
