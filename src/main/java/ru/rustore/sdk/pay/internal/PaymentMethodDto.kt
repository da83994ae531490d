/*
 * Pairs a payment method string with optional binding info; only code in this module can construct
 * it.
 */
package ru.rustore.sdk.pay.internal

data class PaymentMethodDto internal constructor(
    val paymentMethod: String,
    val bindingInfo: BindingInfo?,
)
