/*
 * Parses the stored string with the context's decimal parser when invoked, returning null for null
 * input.
 */
package ru.rustore.sdk.pay.internal

internal class NullableValueMapper(
    private val value: String?,
    private val source: ResponseContext,
) : () -> Any? {
    override fun invoke(): Any? {
        return value?.let(source.decimalParser::parse)
    }
}
