/*
 * Function object that forwards every payment error to the owner's errorFlow.
 */
package ru.rustore.sdk.pay.internal

internal class ErrorFlowEmitter(
    private val owner: PaymentViewModel,
): (PaymentError) -> Unit {

    override fun invoke(error: PaymentError) {
        owner.errorFlow.emit(error)
    }
}
