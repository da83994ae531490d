/*
 * Function object that writes each received PaymentViewState into the view model's state holder.
 */
package ru.rustore.sdk.pay.internal

internal class StateSetter(private val stateHolder: PaymentViewModel) : (PaymentViewState) -> Unit {

    override fun invoke(state: PaymentViewState) {
        stateHolder.state.value = state
    }
}
