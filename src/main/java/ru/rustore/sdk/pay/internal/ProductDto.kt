/*
 * Immutable product data holder; price, promoImageUrl, description, subscriptionInfo and promotion
 * may be null, while every other field is non-null.
 */
package ru.rustore.sdk.pay.internal

internal data class ProductDto(
    val productId: String,
    val type: String,
    val amountLabel: String,
    val price: Int?,
    val currency: String,
    val imageUrl: String,
    val promoImageUrl: String?,
    val title: String,
    val description: String?,
    val subscriptionInfo: SubscriptionInfo?,
    val promotion: PromotionInfo?,
)
