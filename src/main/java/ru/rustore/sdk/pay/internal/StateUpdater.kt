/*
 * Adapts PaymentViewModel into a PaymentState2 callback that writes each state into its state
 * value.
 */
package ru.rustore.sdk.pay.internal

internal class StateUpdater(
    private val viewModel: PaymentViewModel,
) : (PaymentState2) -> Unit {

    override fun invoke(paymentState: PaymentState2) {
        viewModel.state.value = paymentState
    }
}
