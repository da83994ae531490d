/*
 * Holds a request factory and an installation ID provider together as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class InstallationRequestDependencies(
    val requestFactory: RequestFactory,
    val installationIdProvider: InstallationIdProvider
)
