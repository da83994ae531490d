/*
 * Adapts a ValueProvider to a no-argument function that returns its result.
 */
package ru.rustore.sdk.pay.internal

internal class ValueProviderLambda(
    private val valueProvider: ValueProvider
) : () -> Any? {

    override fun invoke(): Any? = valueProvider()
}
