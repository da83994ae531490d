/*
 * Holds an integer base price together with its list of discount items.
 */
package ru.rustore.sdk.pay.internal

internal data class PurchaseDiscountDto(
    val basePrice: Int,
    val discounts: List<PurchaseDiscountItemDto>,
)
