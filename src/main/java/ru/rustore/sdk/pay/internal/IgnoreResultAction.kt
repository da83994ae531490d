/*
 * A callback that accepts an ApiResponse and discards it, returning Unit.
 */
package ru.rustore.sdk.pay.internal

internal object IgnoreResultAction : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) = Unit
}
