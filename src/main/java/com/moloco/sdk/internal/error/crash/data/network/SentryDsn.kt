/*
 * Turns a DSN string into the envelope endpoint URL and the X-Sentry-Auth header value. The
 * constructor is private, so parse is the only way to build one, and it returns null for any
 * missing part or malformed URI.
 */
package com.moloco.sdk.internal.error.crash.data.network

import java.net.URI

internal class SentryDsn private constructor(val endpoint: String, val authHeader: String) {
    companion object {
        // Envelope protocol version sent in the X-Sentry-Auth header.
        const val SENTRY_VERSION: Int = 7

        // DSN format: https://<publicKey>@<host>[:port]/<projectPath>/<projectId>. Returns null
        // for anything that does not match this layout rather than throwing.
        fun parse(raw: String?): SentryDsn? {
            val dsn = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                val uri = URI(dsn)
                val publicKey = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
                val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
                val scheme = uri.scheme?.takeIf { it.isNotBlank() } ?: return null
                val projectId =
                    uri.path.trim('/').substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
                // A port of -1 means none was given, so the authority is just the host.
                val authority = if (uri.port != -1) "$host:${uri.port}" else host
                val endpoint = "$scheme://$authority/api/$projectId/envelope/"
                val auth = "Sentry sentry_key=$publicKey, sentry_version=$SENTRY_VERSION"
                SentryDsn(endpoint, auth)
            } catch (e: Exception) {
                null
            }
        }

        const val SENTRY_AUTH_HEADER: String = "X-Sentry-Auth"
    }
}
