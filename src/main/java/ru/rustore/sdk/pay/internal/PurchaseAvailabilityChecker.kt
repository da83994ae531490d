/*
 * Decides from the session state whether a purchase can start; only a non-empty payment token
 * makes it available.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal object PurchaseAvailabilityChecker : (SessionState) -> PurchaseAvailabilityResult {
    override fun invoke(session: SessionState): PurchaseAvailabilityResult {
        // An empty token yields Unavailable carrying an EmptyPaymentTokenException instead of
        // throwing it.
        return if (session.paymentToken.isEmpty()) {
            PurchaseAvailabilityResult.Unavailable(RuStorePaymentException.EmptyPaymentTokenException())
        } else {
            PurchaseAvailabilityResult.Available
        }
    }
}
