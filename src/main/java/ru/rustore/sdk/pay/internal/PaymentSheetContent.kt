/*
 * Describes what the payment sheet shows: a loading placeholder, or the product purchase with its
 * payment methods, the chosen method (which may be absent), and the product image and title.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface PaymentSheetContent {

    object Loading : PaymentSheetContent

    data class Content(
        val productPurchase: ProductPurchase,
        val methods: List<PaymentMethodItem>,
        val activePayMethod: PaymentMethod?,
        val productImageUrl: String,
        val productTitle: String
    ) : PaymentSheetContent
}
