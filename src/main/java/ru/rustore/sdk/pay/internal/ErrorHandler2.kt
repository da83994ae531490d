/*
 * Routes an error to the view model according to its current state. While Loading the error is
 * handled; while Submitting or showing a value it is only reported; in Error or Closed it is
 * ignored.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorHandler2(private val viewModel: PaymentViewModel) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        when(viewModel.state.value) {
            is PaymentState2.Loading -> {
                viewModel.handleError(error)
            }
            is PaymentState2.Submitting -> {
                viewModel.reportError(error)
            }
            is PaymentState2.PaymentStateValue -> {
                viewModel.reportError(error)
            }
            is PaymentState2.Error -> Unit
            is PaymentState2.Closed -> Unit
        }
    }
}
