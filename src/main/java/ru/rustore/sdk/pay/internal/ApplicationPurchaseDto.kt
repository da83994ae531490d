/*
 * Carries one purchase's fields as plain values; only purchaseTime may be null, and product holds
 * a nested Product.
 */
package ru.rustore.sdk.pay.internal

internal data class ApplicationPurchaseDto(
    val purchaseId: String,
    val invoiceId: String,
    val description: String,
    val amount: Int,
    val amountLabel: String,
    val purchaseStatus: String,
    val productType: String,
    val purchaseType: String,
    val purchaseTime: String?,
    val product: Product
)
