/*
 * A callback that publishes each payment error to the view model's error flow.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorEmitter(
    private val viewModel: PaymentViewModel,
) : (PaymentError) -> Unit {

    override fun invoke(error: PaymentError) {
        viewModel.errorFlow.emit(error)
    }
}
