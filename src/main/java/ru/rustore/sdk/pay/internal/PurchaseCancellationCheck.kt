/*
 * Callback that accepts a cancellation only for its own purchase id. Any other id is reported
 * through the parent's crash reporter and then thrown as a common payment exception.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class PurchaseCancellationCheck(
    private val purchaseId: PurchaseId,
    private val parent: CancellationHandler,
) : (PurchaseId) -> Unit {

    override fun invoke(cancelledPurchaseId: PurchaseId) {
        if (cancelledPurchaseId == purchaseId) return
        RuStorePaymentException.RuStorePaymentCommonException("Mismatched purchase id on purchase cancellation")
            .also(parent.crashReporter::reportError)
            .let { throw it }
    }
}
