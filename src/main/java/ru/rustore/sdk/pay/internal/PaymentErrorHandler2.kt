/*
 * Handles a payment error by restoring a captured payment state, emitting PaymentStateNoop as the
 * discount error, and then reporting the exception's message to analytics with the product type
 * and invoice id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

internal class PaymentErrorHandler2(
    val setState: (PaymentState2) -> Unit,
    val state: PaymentState2.PaymentStateValue,
    private val emitDiscountError: (PaymentError) -> Unit,
    private val interactor: DiscountSelectionInteractor,
    private val productType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
) : (Throwable) -> Unit {

    override fun invoke(exception: Throwable) {
        setState(state)
        // The exception itself is not emitted here; it reaches analytics only as its message,
        // which may be null.
        emitDiscountError(PaymentStateNoop)
        interactor.analytics.sendError(
            productType,
            invoiceId,
            exception.message,
        )
    }
}
