/*
 * Holds a PurchaseDiscountDtoDeserializer privately and exposes no members of its own.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseDiscountHolder(
    private val purchaseDiscountDtoDeserializer: PurchaseDiscountDtoDeserializer
)
