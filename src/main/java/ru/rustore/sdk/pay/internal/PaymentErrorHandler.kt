/*
 * Failure callback: it pushes the preset error state, then reports DefaultError whatever the
 * throwable was, then tracks the failure with the request and invoice id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

internal class PaymentErrorHandler(
    private val stateHandler: (PaymentState) -> Unit,
    private val state: PaymentState.Error,
    private val resultHandler: (PaymentError) -> Unit,
    private val interactor: PaymentInteractor,
    private val request: ProductPurchaseRequest,
    private val invoiceId: InvoiceId?,
): (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        stateHandler(state)
        resultHandler(DefaultError)
        // The throwable's message is nullable and is passed on as is.
        interactor.analytics.trackFailure(request, invoiceId, error.message)
    }
}
