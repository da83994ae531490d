/*
 * Each call builds a new header-less GET for the public keys endpoint.
 */
package ru.rustore.sdk.pay.internal

internal object PublicKeysRequestProvider : () -> HttpRequest {
    override fun invoke(): HttpRequest =
        HttpRequest.Get("api/v1/keys/public", emptyMap())
}
