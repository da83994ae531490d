/*
 * Builds a HostnameVerifier tied to one URL. A connection is accepted only when its hostname
 * equals that URL's host and the platform's default verifier also accepts the session.
 */
package ru.rustore.sdk.pay.internal

import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal fun URL.createHostVerifier(): HostnameVerifier {
    val url = this
    return HostnameVerifier(fun(hostname, sslSession) : Boolean {
        return verifyHostname(url, hostname, sslSession)
    })
}

internal fun verifyHostname(url: URL, hostname: String, sslSession: SSLSession) : Boolean {
    // This is an exact string comparison with short-circuiting, so the default verifier runs only
    // after the host matches.
    return hostname == url.host &&
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
}
