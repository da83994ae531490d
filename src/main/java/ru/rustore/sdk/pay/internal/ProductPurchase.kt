/*
 * An immutable record of a purchase: its ids, purchase and product types, product info, sandbox
 * flag and payment flow. Only orderId may be null. Being Serializable, it can be serialized only
 * if every nested field type is also serializable.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

internal data class ProductPurchase(
    val orderId: OrderId?,
    val productId: ProductId,
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
    val productType: ProductType,
    val purchaseInfo: ProductInfo,
    val sandbox: Boolean,
    val paymentFlow: PaymentSystem,
) : Serializable
