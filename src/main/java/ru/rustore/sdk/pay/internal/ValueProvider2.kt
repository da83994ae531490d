/*
 * Callable that returns the ApiResponse given at construction, unchanged, on every call.
 */
package ru.rustore.sdk.pay.internal

internal class ValueProvider2(private val value: ApiResponse) : () -> ApiResponse {
    override fun invoke(): ApiResponse = value
}
