/*
 * Holds an InstallationAwareRequestFactory and an ImageUrlFactory as read-only properties.
 */
package ru.rustore.sdk.pay.internal

internal class ResponseParserHolder(
    val httpClient: InstallationAwareRequestFactory,
    val deserializer: ImageUrlFactory,
)
