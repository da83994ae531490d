/*
 * Describes a product or subscription being bought as one serializable type with shared display
 * and price fields. Product details add a product purchase status. Subscription details add a
 * subscription status and a tariff list. Both override toString with fixed labels rather than the
 * generated class names.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import java.util.ArrayList
import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.pay.model.Title
import ru.rustore.sdk.pay.model.Url

internal sealed interface ProductInfo : Serializable {

    val icon: Url
    val title: Title
    val amountLabel: AmountLabel
    val quantity: Quantity
    val originalPrice: Price
    val totalPrice: Price

    data class ProductDetails(
        override val icon: Url,
        override val title: Title,
        override val amountLabel: AmountLabel,
        val status: ProductPurchaseStatus,
        override val quantity: Quantity,
        override val originalPrice: Price,
        override val totalPrice: Price,
    ) : ProductInfo {

        /**
         * Prints under the label ProductInfo, not the data class name ProductDetails.
         */
        override fun toString(): String =
            "ProductInfo(icon=$icon, title=$title, amountLabel=$amountLabel, status=$status, " +
                "quantity=$quantity, originalPrice=$originalPrice, totalPrice=$totalPrice)"
    }

    /**
     * The tariffs are held as an ArrayList, which unlike the List interface is itself
     * Serializable.
     */
    data class SubscriptionDetails(
        override val icon: Url,
        override val title: Title,
        override val amountLabel: AmountLabel,
        val status: SubscriptionPurchaseStatus,
        override val quantity: Quantity,
        override val originalPrice: Price,
        override val totalPrice: Price,
        val subscriptionTariffs: ArrayList<SubscriptionTariff>,
    ) : ProductInfo {

        /**
         * Prints under the label SubscriptionInfo while listing every field, including the
         * tariffs.
         */
        override fun toString(): String =
            "SubscriptionInfo(icon=$icon, title=$title, amountLabel=$amountLabel, status=$status, " +
                "quantity=$quantity, originalPrice=$originalPrice, totalPrice=$totalPrice, " +
                "subscriptionTariffs=$subscriptionTariffs)"
    }
}
