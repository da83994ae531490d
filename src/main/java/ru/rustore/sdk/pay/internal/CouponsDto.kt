/*
 * Holds the available and selected coupon lists plus a state string.
 */
package ru.rustore.sdk.pay.internal

internal data class CouponsDto(
    val available: List<AvailableCouponDto>,
    val selected: List<SelectedCouponDto>,
    val state: String
)
