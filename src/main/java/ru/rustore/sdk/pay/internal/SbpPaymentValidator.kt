/*
 * Checks that an SBP payment belongs to the expected purchase id and passes it through unchanged.
 * Otherwise it reports an error through the SBP flow's logger and throws it.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SbpPaymentValidator(
    private val purchaseId: PurchaseId,
    private val sbpFlow: SbpPaymentFlow,
) : (Sbp) -> Sbp {

    override fun invoke(payment: Sbp): Sbp =
        if (payment.purchaseId == purchaseId) {
            payment
        } else {
            with(RuStorePaymentException.RuStorePaymentCommonException("Invalid purchase id for purchase with sbp")) {
                sbpFlow.logger.report(this)
                throw this
            }
        }

}
