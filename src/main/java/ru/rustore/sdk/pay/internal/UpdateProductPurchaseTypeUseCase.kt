/*
 * Replaces the held product purchase with a copy that carries the new purchase type, leaving all
 * other fields intact.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseType

internal class UpdateProductPurchaseTypeUseCase(private val repository: PurchaseRepository) {

    fun updatePurchaseType(purchaseType: PurchaseType) {
        // Does nothing when no purchase is held yet.
        repository.productPurchaseHolder.productPurchase?.let {
            repository.productPurchaseHolder.productPurchase = it.copy(purchaseType = purchaseType)
        }
    }
}
