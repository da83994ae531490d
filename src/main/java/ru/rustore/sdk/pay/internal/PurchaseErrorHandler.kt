package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

// Handles a failed purchase attempt: restores the given state, notifies the caller
// and sends the error message to analytics.
internal class PurchaseErrorHandler(
    val setState: (PaymentState2) -> Unit,
    val state: PaymentState2.PaymentStateValue,
    val onFinished: (CouponSelectError) -> Unit,
    val errorReporter: DiscountSelectionInteractor,
    val purchase: AnalyticsProductType,
    val invoiceId: InvoiceId,
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        // The state is restored before the caller is notified, so the callback sees the restored
        // state.
        setState(state)
        onFinished(CouponSelectError)
        // The error message may be null; it is passed through unchanged.
        errorReporter.analytics.sendError(purchase, invoiceId, error.message)
    }
}
