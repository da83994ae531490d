/*
 * Holds a payment's purchase and invoice ids, status, type and a nullable payment URL.
 */
package ru.rustore.sdk.pay.internal

internal data class PaymentDto(
    val purchaseId: String,
    val invoiceId: String,
    val paymentUrl: String?,
    val purchaseStatus: String,
    val purchaseType: String,
)
