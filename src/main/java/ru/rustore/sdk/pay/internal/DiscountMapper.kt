/*
 * Turns an optional product purchase into a Cancelled status result. The result copies the
 * purchase's id, purchase type and product type, and each is null when the purchase is null.
 */
package ru.rustore.sdk.pay.internal

internal class DiscountMapper : (ProductPurchase?) -> PurchaseResult2.PurchaseStatusResult {

    companion object {

        /**
         * The mapper has no state, so one shared instance serves every caller.
         */
        val instance = DiscountMapper()
    }

    override fun invoke(purchase: ProductPurchase?): PurchaseResult2.PurchaseStatusResult {
        return PurchaseResult2.PurchaseStatusResult.Cancelled(
            purchaseId = purchase?.purchaseId,
            purchaseType = purchase?.purchaseType,
            productType = purchase?.productType,
        )
    }
}
