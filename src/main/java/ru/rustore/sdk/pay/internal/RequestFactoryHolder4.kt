/*
 * Holds a single request factory and exposes it unchanged.
 */
package ru.rustore.sdk.pay.internal

internal class RequestFactoryHolder4(
    val requestFactory: RequestFactory
)
