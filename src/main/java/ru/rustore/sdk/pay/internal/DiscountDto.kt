/*
 * Carries a discount: optional coupons and bonus lock info, plus required info.
 */
package ru.rustore.sdk.pay.internal

internal data class DiscountDto(
    val coupons: CouponsDto?,
    val bonuses: BonusesLockInfo?,
    val info: DiscountInfoDto
)
