package ru.rustore.sdk.pay.internal

import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertificateException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import org.json.JSONObject
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap

/** A pay API response: its text (JSON with the payload under "body") and its headers. */
internal class ApiResponse(
    val body: String,
    val headers: Map<String, String>,
)

/**
 * The pay API's hosts. The code names the production base URLs; [apiUrl] (the client's setting
 * `pay_api_url`) stands in for their common prefix, and [fallbackUrl] (`pay_api_fallback_url`) is
 * the host tried after a certificate error. Without a fallback the host is its own fallback.
 */
internal class FallbackHostProvider(
    private val apiUrl: String?,
    private val fallbackUrl: String?,
) {
    /**
     * Only URLs under the production base are rewritten, and only when a pay API URL is set. Any
     * other base URL, and every URL when no pay API URL is set, is returned unchanged.
     */
    fun resolve(baseUrl: String): String =
        if (apiUrl != null && baseUrl.startsWith(PRODUCTION_BASE_URL)) {
            // Trailing slashes are trimmed and exactly one is added, so a setting with or without
            // a final "/" gives the same URL. The path after the production prefix is kept as it
            // is.
            apiUrl.trimEnd('/') + "/" + baseUrl.removePrefix(PRODUCTION_BASE_URL)
        } else {
            baseUrl
        }

    /**
     * [host] is compared with the resolved base, not the production one, so it must be a host that
     * [resolve] has already produced.
     */
    fun fallbackHostFor(host: String): String {
        // With no fallback URL set, the fallback is the same host, so retrying it repeats the
        // request.
        val fallback = fallbackUrl ?: return host
        val resolvedBase = resolve(PRODUCTION_BASE_URL)
        return if (host.startsWith(resolvedBase)) fallback.trimEnd('/') + "/" + host.removePrefix(resolvedBase) else host
    }

    companion object {
        const val PRODUCTION_BASE_URL = "https://api-m.rustore.ru/"
    }
}

/** Set once a request on the fallback host has succeeded. */
internal class FallbackHostDataSource(val fallbackEnabled: AtomicBoolean = AtomicBoolean(false))

/** TLS failures: a certificate the client does not trust, or a handshake that fails on it. */
internal class CertificateErrorMapper {
    /**
     * A failed handshake surfaces as an SSLException, and a rejected certificate as a
     * CertificateException. Both count as certificate errors.
     */
    fun isCertificateError(error: Throwable): Boolean = error is SSLException || error is CertificateException
}

/** Sends one request to one host and reads its response; a non-2xx answer becomes an error. */
internal class HostResolver {

    fun resolve(host: String, request: HttpRequest): ApiResponse {
        // No "/" is added between host and endpoint. The host ends with one (see
        // [FallbackHostProvider]), so the endpoint must not start with one.
        val connection = URL(host + request.urlEndpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            // Each limit is 15 s. They apply to connecting and to each read separately, so a whole
            // request can take longer than 15 s.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = when (request) {
                is HttpRequest.Post -> request.body
                is HttpRequest.Put -> request.body
                is HttpRequest.Get -> null
            }
            // Only POST and PUT bodies are written. Content-Type is set after the request's own
            // headers, so it replaces any Content-Type they carry.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray encodes as UTF-8, which matches the charset declared.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading the code sends the request. From here on, the status alone decides whether
            // the text is a payload or an error.
            val code = connection.responseCode
            // errorStream is null when an error has no body. The text is then empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.reader().readText() }.orEmpty()
            if (code !in 200..299) {
                // An error body that isn't JSON gives null, so the message falls back to "HTTP
                // <code>", e.g. "HTTP 503".
                val error = runCatching { JSONObject(text) }.getOrNull()
                // A security check URL takes priority over the generic network error. The sheet
                // opens the check instead of failing.
                error?.optString("securityCheckUrl")?.takeIf { it.isNotEmpty() }?.let { throw SecurityCheckRequiredException(Url(it)) }
                val message = error?.optString("message")
                throw RuStorePaymentException.RuStorePaymentNetworkException(
                    code = code.toString(),
                    message = message?.takeIf { it.isNotEmpty() } ?: "HTTP $code",
                )
            }
            // headerFields carries the status line under a null key, which is dropped. A header
            // sent more than once becomes one comma-joined value.
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { it.value.joinToString(",") }
            return ApiResponse(text, headers)
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}

/**
 * Runs pay API requests: resolves the host, falls back on a certificate error, and checks each
 * response's signature against the server's public keys (the keys' own endpoint is unsigned).
 */
internal class HttpClient(
    private val hostProvider: FallbackHostProvider,
    private val hostResolver: HostResolver,
    private val fallbackExecutor: FallbackHostRequestExecutor,
    private val signatureRepositoryHolder: Lazy<SignatureRepositoryHolder>,
) {

    /**
     * Only responses read here are checked against the server's keys. The keys' own request goes
     * through [executeUnsigned]. The signature repository is created on the first signed response.
     */
    fun execute(baseUrl: String, request: HttpRequest): Single<ApiResponse> =
        executeUnsigned(baseUrl, request).flatMap { response ->
            SignatureVerificationFunction(signatureRepositoryHolder.value, response)
                .invoke(SignedResponse.of(response))
        }

    fun executeUnsigned(baseUrl: String, request: HttpRequest): Single<ApiResponse> =
        Single.from {
            // The call blocks on the network when the Single is subscribed. The host is resolved
            // first, so fallback decisions see the configured host.
            fallbackExecutor.executeWithFallback(
                hostProvider.resolve(baseUrl),
                HostResolutionLambda(hostResolver, request),
            )
        }
}

/** The same request with more headers (the session's token). */
internal fun HttpRequest.withHeaders(extra: Map<String, String>): HttpRequest = when (this) {
    is HttpRequest.Get -> copy(headers = headers + extra)
    is HttpRequest.Post -> copy(headers = headers + extra)
    is HttpRequest.Put -> copy(headers = headers + extra)
}
