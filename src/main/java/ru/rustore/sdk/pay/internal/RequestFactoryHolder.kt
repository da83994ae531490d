/*
 * Wraps a single request factory so it can be passed as one value.
 */
package ru.rustore.sdk.pay.internal

internal class RequestFactoryHolder(val requestFactory: RequestFactory)
