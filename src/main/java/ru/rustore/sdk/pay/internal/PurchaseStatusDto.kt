/*
 * Purchase status record: purchase id, product type and status value, all strings.
 */
package ru.rustore.sdk.pay.internal

internal data class PurchaseStatusDto(
    val purchaseId: String,
    val productType: String,
    val value: String
)
