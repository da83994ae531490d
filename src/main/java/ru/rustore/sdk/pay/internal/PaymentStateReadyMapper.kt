/*
 * An identity mapping that returns the given ready state unchanged.
 */
package ru.rustore.sdk.pay.internal

internal object PaymentStateReadyMapper : (PaymentStateReady) -> PaymentStateReady {
    override fun invoke(it: PaymentStateReady): PaymentStateReady = it
}
