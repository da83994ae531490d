/*
 * Payment state: initial, done, or an error carrying its ConsentStatus.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface PaymentState3 {
    object Initial: PaymentState3
    data class Error(val status: ConsentStatus): PaymentState3
    object Done: PaymentState3
}
