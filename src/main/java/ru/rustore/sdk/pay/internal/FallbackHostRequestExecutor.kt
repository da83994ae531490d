package ru.rustore.sdk.pay.internal

/**
 * An executor for making HTTP requests with fallback to alternative hosts.
 *
 * If a request fails with a certificate error, it is retried on the fallback host,
 * and after a successful retry the fallback host is used for all later requests.
 */
internal class FallbackHostRequestExecutor(
    private val certificateErrorMapper: CertificateErrorMapper,
    private val fallbackHostProvider: FallbackHostProvider,
    private val fallbackHostDataSource: FallbackHostDataSource,
) {

    fun executeWithFallback(
        host: String,
        request: (host: String) -> ApiResponse
    ): ApiResponse {
        // Once any fallback has succeeded, every request goes straight to the fallback host and
        // the base host is never retried.
        if (fallbackHostDataSource.fallbackEnabled.get()) {
            return request(fallbackHostProvider.fallbackHostFor(host))
        }
        try {
            return request(host)
        } catch (requestError: Throwable) {
            var currentError: Throwable? = requestError
            var fallbackHost: String? = null
            // Find for fallback host and if it's different from the base one,
            // do a request into the fallback host as a last chance
            for (depth in 0 until MAX_CERTIFICATE_ERROR_SEARCH_DEEP) {
                // The chain ends before the certificate error or there is no cause at all
                if (currentError == null) break
                // Only a certificate error anywhere in the first ten causes triggers a fallback.
                if (certificateErrorMapper.isCertificateError(currentError)) {
                    val newFallbackHost = fallbackHostProvider.fallbackHostFor(host)
                    // A provider returning the same host means no fallback exists, so the original
                    // error is rethrown.
                    if (newFallbackHost != host) {
                        fallbackHost = newFallbackHost
                    }
                    break
                }
                // Go deep into exception cause
                val newCurrentError = currentError.cause
                // Exit from loop if the tree has been totally searched
                if (newCurrentError === currentError) {
                    // This guards against a cause that points to itself, which would otherwise
                    // loop until the depth limit.
                    break
                }
                currentError = newCurrentError
            }

            if (fallbackHost == null) {
                throw requestError
            }

            val response = try {
                request(fallbackHost)
            } catch (error: Throwable) {
                // The caller sees the original error, with the fallback failure attached as
                // suppressed.
                requestError.addSuppressed(error)
                throw requestError
            }
            // The flag is set only after a successful fallback request, so a failed fallback
            // leaves later calls on the base host.
            fallbackHostDataSource.fallbackEnabled.set(true)
            return response
        }
    }

    private companion object {
        const val MAX_CERTIFICATE_ERROR_SEARCH_DEEP = 10
    }
}
