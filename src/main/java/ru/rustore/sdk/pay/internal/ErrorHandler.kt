/*
 * Function object that forwards each throwable it receives to the owner's onError.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorHandler(
    private val owner: ErrorReporter,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        owner.onError(throwable)
    }
}
