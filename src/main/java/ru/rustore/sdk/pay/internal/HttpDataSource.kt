/*
 * Takes an HTTP client and a deserializer, but keeps only the client as a property.
 */
package ru.rustore.sdk.pay.internal

internal class HttpDataSource(
    private val httpClient: HttpClient,
    deserializer: Deserializer,
)
