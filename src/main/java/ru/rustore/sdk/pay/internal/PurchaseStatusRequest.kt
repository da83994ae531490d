package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseStatusRequest(
    private val purchaseId: PurchaseId,
) : () -> PurchaseSnapshot {
    override fun invoke(): PurchaseSnapshot {
        // Request carries no extra parameters; only the purchase id goes into the path.
        return PurchaseSnapshot("api/v1/purchases/${purchaseId.value}", mapOf())
    }
}
