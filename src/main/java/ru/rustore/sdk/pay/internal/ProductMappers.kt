/*
 * Groups the product type, subscription info and promotion info mappers as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class ProductMappers(
    val productTypeMapper: ProductTypeMapper,
    val subscriptionInfoMapper: SubscriptionInfoMapper,
    val promotionInfoMapper: PromotionInfoMapper,
)
