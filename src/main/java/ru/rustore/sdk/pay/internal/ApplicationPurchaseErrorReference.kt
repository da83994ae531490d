/*
 * Passes each failure it receives to the payment view model's handler for application purchase
 * errors.
 */
package ru.rustore.sdk.pay.internal

internal class ApplicationPurchaseErrorReference(
    private val viewModel: PaymentViewModel,
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        viewModel.handleApplicationPurchaseError(throwable)
    }
}
