/*
 * Wraps a single HttpClient in a class with one read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class HttpClientHolder(
    val httpClient: HttpClient,
)
