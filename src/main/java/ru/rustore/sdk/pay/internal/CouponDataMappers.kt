/*
 * Bundles a bank-apps mapper, coupon generator mapper and date-time mapper together.
 */
package ru.rustore.sdk.pay.internal

internal class CouponDataMappers(
    val dataSource: BankAppsMapper,
    val couponGeneratorMapper: CouponGeneratorMapper,
    val dateTimeMapper: DateTimeMapper,
)
