package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId

internal class PaymentErrorHandler2(
    private val onStateChanged: (PaymentState2) -> Unit,
    private val stateValue: PaymentState2.PaymentStateValue,
    private val onError: (PaymentError) -> Unit,
    private val discountInteractor: DiscountSelectionInteractor,
    private val productType: AnalyticsProductType,
    private val invoiceId: InvoiceId,
) : (Throwable) -> Unit {

    /**
     * Order is state change, then the no-op error, then logging. Only the message is logged, which
     * may be null, and the throwable itself is not rethrown.
     */
    override fun invoke(exception: Throwable) {
        onStateChanged(stateValue)
        onError(PaymentStateNoop)
        discountInteractor.analytics.logError(
            productType,
            invoiceId,
            exception.message,
        )
    }
}
