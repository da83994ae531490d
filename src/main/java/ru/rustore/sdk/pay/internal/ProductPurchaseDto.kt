/*
 * Holds one product purchase as flat fields: string ids, statuses and types, Int prices and
 * quantity, nullable order id and payload, and nested product and metadata DTOs.
 */
package ru.rustore.sdk.pay.internal

internal data class ProductPurchaseDto(
    val purchaseId: String,
    val invoiceId: String,
    val orderId: String?,
    val amountLabel: String,
    val basePrice: Int,
    val amount: Int,
    val purchaseStatus: String,
    val purchaseTime: String,
    val productType: String,
    val purchaseType: String,
    val developerPayload: String?,
    val quantity: Int,
    val productInfo: ProductInfoDto,
    val metaDataDto: PurchaseCreationMetaDataDto,
)
