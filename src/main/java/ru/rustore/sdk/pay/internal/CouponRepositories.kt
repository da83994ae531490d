/*
 * Holds two coupon-related collaborators together so they travel as one value.
 */
package ru.rustore.sdk.pay.internal

internal class CouponRepositories(
    val couponGeneratorRepository: CouponDataMappers,
    val userCouponInfoRepository: CouponsMapping
)
