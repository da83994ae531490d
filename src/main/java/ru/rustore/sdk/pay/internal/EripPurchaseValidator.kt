/*
 * Checks an ERIP payment against the expected purchase id. If they match, the payment is returned
 * unchanged. If not, a common payment exception is reported to the crash tracer and then thrown.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class EripPurchaseValidator(
    private val purchaseId: PurchaseId,
    private val purchaseDependencies: PurchaseDependencies
) : (Erip) -> Erip {

    override fun invoke(payment: Erip): Erip = when {
        payment.purchaseId != purchaseId -> {
            throw RuStorePaymentException.RuStorePaymentCommonException("Invalid purchase id for purchase with ERIP").also { exception ->
                purchaseDependencies.crashReporter.tracer.report(exception)
            }
        }

        else -> payment
    }
}
