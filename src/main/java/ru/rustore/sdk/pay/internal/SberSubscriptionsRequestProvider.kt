/*
 * Produces a GET for the sber-subscriptions monetization endpoint with no headers, building a new
 * request on every call.
 */
package ru.rustore.sdk.pay.internal

internal object SberSubscriptionsRequestProvider : () -> HttpRequest.Get {
    override fun invoke(): HttpRequest.Get {
        return HttpRequest.Get(
            urlEndpoint = "v1/monetization/api/sber-subscriptions",
            headers = emptyMap()
        )
    }
}
