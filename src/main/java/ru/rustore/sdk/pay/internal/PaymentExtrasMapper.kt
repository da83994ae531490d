/*
 * Returns a function that wraps payment extras and a fixed purchase into PaymentExtrasParams. It
 * reads the session state on each call, so isHideLoyalty reflects the state at mapping time, not
 * at creation.
 */
package ru.rustore.sdk.pay.internal

internal fun PaymentExtrasMapper(
    host: PaymentViewModel,
    productPurchase: ProductPurchase,
): (PaymentExtras) -> PaymentViewModel.PaymentExtrasParams = { paymentExtras: PaymentExtras ->
    val isHideLoyalty =
        host.componentHolder.sessionProvider().stateHolder.state() is PaymentStateReady ||
            host.componentHolder.sessionProvider().stateHolder.state() is ActiveSession
    PaymentViewModel.PaymentExtrasParams(
        paymentExtras = paymentExtras,
        productPurchase = productPurchase,
        isHideLoyalty = isHideLoyalty,
    )
}
