/*
 * Wraps one request factory so it can be passed along as a property.
 */
package ru.rustore.sdk.pay.internal

internal class RequestFactoryWrapper(
    val requestFactory: RequestFactory,
)
