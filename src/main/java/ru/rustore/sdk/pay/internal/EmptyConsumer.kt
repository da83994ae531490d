/*
 * Callback for API responses that ignores every response it gets.
 */
package ru.rustore.sdk.pay.internal

/**@suppress*/
internal object EmptyConsumer : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {}
}
