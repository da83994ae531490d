/*
 * Emits each received payment error into the view model's error flow.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorEventForwarder(
    private val viewModel: PaymentViewModel
) : (PaymentError) -> Unit {

    override fun invoke(error: PaymentError) {
        viewModel.errorFlow.emit(error)
    }
}
