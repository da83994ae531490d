/*
 * Bundles the HTTP client with the parser that reads its responses.
 */
package ru.rustore.sdk.pay.internal

internal class ClientDependencies(
    val httpClient: HttpClient,
    val responseDeserializer: ResponseParser,
)
