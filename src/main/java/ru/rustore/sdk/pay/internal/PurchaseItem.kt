package ru.rustore.sdk.pay.internal

/**
 * Purchase shown on the pay sheet; EmptyPurchaseItem stands for having no purchase at all.
 */
internal sealed interface PurchaseItem {
    object EmptyPurchaseItem : PurchaseItem

    data class Application(
        val purchase: ApplicationPurchase
    ) : PurchaseItem

    /**
     * whiteLabelEnabled and user exist only for product purchases; user may be null.
     */
    data class Product(
        val purchase: ProductPurchase,
        val user: UserInfo?,
        val whiteLabelEnabled: Boolean
    ) : PurchaseItem
}
