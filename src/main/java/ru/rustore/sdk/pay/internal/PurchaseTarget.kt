/*
 * Names what a purchase is for: a product with its purchase parameters and type, a subscription
 * update by product id, or an application by package name.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PackageName
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.PurchaseType

internal sealed interface PurchaseTarget {

    data class Product(
        val params: ProductPurchaseParams,
        val purchaseType: PurchaseType,
    ) : PurchaseTarget

    data class UpdateSubscription(val productId: ProductId) : PurchaseTarget

    data class Application(val packageName: PackageName) : PurchaseTarget

}
