/*
 * Price breakdown held as display strings, with four optional discounts and a flag for whether
 * details show.
 */
package ru.rustore.sdk.pay.internal

internal data class PriceInfoUi(
    val originalPrice: String,
    val couponDiscount: String?,
    val bonusesDiscount: String?,
    val promotionDiscount: String?,
    val additionalDiscount: String?,
    val totalPrice: String,
    val detailsVisible: Boolean,
)
