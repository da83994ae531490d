/*
 * Returns a function that pairs any incoming payment extras with one fixed product purchase.
 */
package ru.rustore.sdk.pay.internal

internal fun ExtrasPairMapper(productPurchase: ProductPurchase): (PaymentExtras) -> Pair<PaymentExtras, ProductPurchase> =
    { paymentExtras: PaymentExtras -> Pair(paymentExtras, productPurchase) }
