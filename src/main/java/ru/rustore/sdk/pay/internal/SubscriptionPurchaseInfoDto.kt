/*
 * Holds a subscription's expiration date and period as unparsed strings.
 */
package ru.rustore.sdk.pay.internal

internal data class SubscriptionPurchaseInfoDto(
    val expirationDate: String,
    val period: String
)
