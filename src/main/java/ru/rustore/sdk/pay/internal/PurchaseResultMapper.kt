package ru.rustore.sdk.pay.internal

/**
 * Builds a cancellation result; a null purchase yields null id and type rather than failing.
 */
internal class PurchaseResultMapper : (ApplicationPurchase?) -> PurchaseResult2.ApplicationPurchaseResult.PurchaseFlowCancelled {
    override fun invoke(purchase: ApplicationPurchase?): PurchaseResult2.ApplicationPurchaseResult.PurchaseFlowCancelled {
        return PurchaseResult2.ApplicationPurchaseResult.PurchaseFlowCancelled(
            purchase?.purchaseId,
            purchase?.purchaseType,
        )
    }

    companion object {
        /**
         * Shared stateless instance reused as a function value.
         */
        val instance = PurchaseResultMapper()
    }
}
