/*
 * Product record; subscriptionTariffs may be null, not just empty.
 */
package ru.rustore.sdk.pay.internal

internal data class ProductInfoDto(
    val id: String,
    val title: String,
    val imageUrl: String,
    val subscriptionTariffs: List<SubscriptionTariffDto>?
)
