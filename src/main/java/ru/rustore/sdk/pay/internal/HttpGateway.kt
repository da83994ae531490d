/*
 * Pairs an HTTP client with a response deserializer given at construction.
 */
package ru.rustore.sdk.pay.internal

internal class HttpGateway(
    val httpClient: HttpClient,
    responseDeserializer: ResponseDeserializer,
)
