/*
 * Function object that passes every purchase error to the view model's handleProductPurchaseError.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseErrorHandlerReference(
    private val paymentSheetState: PurchaseCreationViewModel
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        paymentSheetState.handleProductPurchaseError(error)
    }
}
