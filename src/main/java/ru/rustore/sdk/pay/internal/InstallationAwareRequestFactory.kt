/*
 * Pairs a request factory with an installation id provider and holds no logic.
 */
package ru.rustore.sdk.pay.internal

internal class InstallationAwareRequestFactory(
    val requestFactory: RequestFactory,
    val installationIdProvider: InstallationIdProvider
)
