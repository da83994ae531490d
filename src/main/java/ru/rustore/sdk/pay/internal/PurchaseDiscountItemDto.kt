/*
 * Carries one purchase discount: its type, integer value and optional code.
 */
package ru.rustore.sdk.pay.internal

internal data class PurchaseDiscountItemDto(
    val type: String,
    val discountValue: Int,
    val code: String?,
)
