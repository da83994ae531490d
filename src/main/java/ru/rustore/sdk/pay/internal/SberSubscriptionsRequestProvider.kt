package ru.rustore.sdk.pay.internal

/**
 * Builds a fresh GET request on each call, with a path relative to the API host and no headers.
 */
internal object SberSubscriptionsRequestProvider : () -> HttpRequest.GetRequest {
    override fun invoke(): HttpRequest.GetRequest {
        return HttpRequest.GetRequest(
            url = "v1/monetization/api/sber-subscriptions",
            headers = emptyMap()
        )
    }
}
