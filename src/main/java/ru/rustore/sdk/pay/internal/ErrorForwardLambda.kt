/*
 * Forwards each Throwable it receives unchanged to the wrapped ErrorHandler.
 */
package ru.rustore.sdk.pay.internal

private class ErrorForwardLambda(
    private val errorHandler: ErrorHandler,
): (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        errorHandler.invoke(error)
    }
}
