/*
 * Changes only the purchase type of the application purchase held in the repository by storing an
 * edited copy. When nothing is held, nothing happens.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseType

internal class ApplicationPurchaseUpdater(
    private val repository: PurchaseRepository,
) {

    fun applyPurchase(purchaseType: PurchaseType) {
        repository.applicationPurchaseHolder.applicationPurchase?.copy(
            purchaseType = purchaseType,
        )?.let {
            repository.applicationPurchaseHolder.applicationPurchase = it
        }
    }
}
