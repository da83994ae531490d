/*
 * Immutable display data for one coupon entry, including whether it is selected; data class
 * equality compares all seven fields.
 */
package ru.rustore.sdk.pay.internal

internal data class CouponUiModel(
    val id: CouponId,
    val nominal: String,
    val description: String,
    val timeInterval: String,
    val segment: PurchaseSegment,
    val selected: Boolean,
    val useConditionType: CouponType
)
