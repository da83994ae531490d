/*
 * Data class that carries just the identifier of a selected coupon.
 */
package ru.rustore.sdk.pay.internal

data class SelectedCouponDto(
    val id: String
)
