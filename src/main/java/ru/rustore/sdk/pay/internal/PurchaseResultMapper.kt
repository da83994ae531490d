/*
 * Turns an optional application purchase into a Cancelled flow result carrying its purchase id and
 * type. Both fields are null when the purchase is null, and one stateless instance is shared.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseResultMapper : (ApplicationPurchase?) -> PurchaseResult2.PurchaseFlowResult.Cancelled {
    override fun invoke(purchase: ApplicationPurchase?): PurchaseResult2.PurchaseFlowResult.Cancelled {
        return PurchaseResult2.PurchaseFlowResult.Cancelled(
            purchase?.purchaseId,
            purchase?.purchaseType,
        )
    }

    companion object {
        val instance = PurchaseResultMapper()
    }
}
