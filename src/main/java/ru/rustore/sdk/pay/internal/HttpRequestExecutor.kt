/*
 * Exposes a request factory holder; the deserializer is only a constructor argument.
 */
package ru.rustore.sdk.pay.internal

internal class HttpRequestExecutor(
    val httpClient: RequestFactoryHolder,
    deserializer: ResponseDeserializer,
)
