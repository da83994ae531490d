/*
 * Pairs an HTTP client with a deserializer so both travel as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class HttpDispatcher(
    val httpClient: HttpClient,
    val deserializer: Deserializer,
)
