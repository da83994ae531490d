/*
 * Holds the deserializers for payment methods and discounts; only the discount one is public.
 */
package ru.rustore.sdk.pay.internal

internal class PaymentOptionsDeserializer(
    private val paymentMethodsDeserializer: PaymentMethodsDeserializer,
    val discountDeserializer: DiscountDeserializer,
)
