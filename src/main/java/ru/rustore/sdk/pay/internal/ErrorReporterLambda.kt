/*
 * Forwards each error it receives to the handler's publishError.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorReporterLambda(private val handler: PurchaseErrorHandler) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = handler.publishError(error)
}
