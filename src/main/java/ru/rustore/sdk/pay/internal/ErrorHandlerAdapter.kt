/*
 * Wraps a throwable handler and forwards every error to it unchanged.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorHandlerAdapter(
    private val errorHandler: (Throwable) -> Unit
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        errorHandler.invoke(error)
    }
}
