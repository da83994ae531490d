/*
 * Error callback that forwards every Throwable it receives to the wrapped view model's
 * handleError.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorHandlerReference(private val receiver: ErrorHandlingViewModel) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        receiver.handleError(error)
    }
}
