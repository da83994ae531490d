/*
 * Callable that passes each Throwable it gets to
 * PurchaseCreationViewModel.handleProductPurchaseError.
 */
package ru.rustore.sdk.pay.internal

internal class ProductPurchaseErrorHandler(private val receiver: PurchaseCreationViewModel) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        receiver.handleProductPurchaseError(e)
    }
}
