/*
 * Holds one subscription purchase record: purchase identifiers, status, amount with its label and
 * currency, expiration date, period, token and a sandbox flag.
 */
package ru.rustore.sdk.pay.internal

internal data class BillingSubscriptionDto(
    val purchaseId: String,
    val productId: String,
    val invoiceId: String,
    val orderId: String?,
    val purchaseType: String,
    val purchaseStatus: String,
    val description: String,
    val purchaseTime: String,
    val amount: Int,
    val amountLabel: String,
    val currency: String,
    val developerPayload: String?,
    val expirationDate: String,
    val period: String,
    val subscriptionToken: String,
    val sandbox: Boolean,
)
