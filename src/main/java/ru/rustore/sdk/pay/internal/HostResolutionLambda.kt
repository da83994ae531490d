package ru.rustore.sdk.pay.internal

internal class HostResolutionLambda(
    private val hostResolver: HostResolver,
    private val request: HttpRequest
) : (String) -> Any? {

    /**
     * Passes the resolved host together with the request bound at construction.
     */
    override fun invoke(resolvedHost: String): Any? = hostResolver.resolve(resolvedHost, request)
}
