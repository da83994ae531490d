/*
 * Writes each received PaymentState2 into the view model's state value.
 */
package ru.rustore.sdk.pay.internal

internal class StateUpdateAction(
    private val stateHolder: PaymentViewModel
) : (PaymentState2) -> Unit {

    override fun invoke(state: PaymentState2) {
        stateHolder.state.value = state
    }
}
