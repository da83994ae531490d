/*
 * Immutable value combining coupons, bonuses state and price info, with data-class equality.
 */
package ru.rustore.sdk.pay.internal

internal data class Discount(
    val coupons: CouponList,
    val bonuses: BonusesState,
    val info: PriceInfo,
)
