/*
 * Returns a saved-card payment unchanged only when its purchase id equals the id given at
 * construction. Otherwise it reports a common payment exception to the crash reporter and throws
 * it.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SavedCardPurchaseValidator(
    private val purchaseId: PurchaseId,
    private val paymentRepository: SavedCardPaymentRepository
) : (SavedCard) -> SavedCard {

    /**
     * The comparison uses PurchaseId equality, so a payment carrying any other purchase id takes
     * the failing branch.
     */
    override fun invoke(payment: SavedCard) = when (payment.purchaseId == purchaseId) {
        true -> payment
        false -> {
            // A payment for another purchase is reported before failing
            val error = RuStorePaymentException.RuStorePaymentCommonException(
                message = "Invalid purchase id for purchase with saved card"
            )
            paymentRepository.crashReporter.report(error)
            throw error
        }
    }
}
