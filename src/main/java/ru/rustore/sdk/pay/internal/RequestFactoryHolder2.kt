/*
 * Wraps a single RequestFactory in a class with one read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class RequestFactoryHolder2(
    val requestFactory: RequestFactory,
)
