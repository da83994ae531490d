package ru.rustore.sdk.pay.model

import java.io.Serializable

/** How a purchase is paid for: a product bought once or repeatedly, or a subscription. */
public sealed interface PurchaseType : Serializable {
    /**
     * Sealed, so a when over purchase types must cover Consumable, NonConsumable and Subscription.
     */
    public sealed interface Product : PurchaseType {
        public object Consumable : Product
        public object NonConsumable : Product
    }

    /**
     * Being Serializable, a deserialized object can be a second instance, so compare with `is`
     * rather than `===`.
     */
    public object Subscription : PurchaseType
}

/**
 * Only productId is required; every other field defaults to null.
 */
public data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity? = null,
    val orderId: OrderId? = null,
    val developerPayload: String? = null,
) : Serializable
