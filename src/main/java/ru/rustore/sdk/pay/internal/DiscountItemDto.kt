/*
 * Pairs a discount type string with its discount value as a Long.
 */
package ru.rustore.sdk.pay.internal

internal data class DiscountItemDto(
    val type: String,
    val discountValue: Long
)
