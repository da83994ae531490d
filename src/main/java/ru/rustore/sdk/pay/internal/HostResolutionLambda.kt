/*
 * Binds a fixed HTTP request, so calling it with a host asks the resolver for the response.
 */
package ru.rustore.sdk.pay.internal

internal class HostResolutionLambda(
    private val hostResolver: HostResolver,
    private val request: HttpRequest
) : (String) -> ApiResponse {

    override fun invoke(resolvedHost: String): ApiResponse = hostResolver.resolve(resolvedHost, request)
}
