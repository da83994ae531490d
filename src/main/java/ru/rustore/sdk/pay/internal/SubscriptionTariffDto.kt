/*
 * Describes a subscription tariff by price, period type, duration and tariff type.
 */
package ru.rustore.sdk.pay.internal

internal data class SubscriptionTariffDto(
    val price: Int,
    val periodType: String,
    val duration: Int,
    val tariffType: String
)
