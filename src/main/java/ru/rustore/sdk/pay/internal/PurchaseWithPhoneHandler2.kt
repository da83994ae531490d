/*
 * Handles a mobile-phone purchase in a fixed order: it saves the purchase type, marks the payment
 * state Completed, and then opens the redirect URL through the router's launcher.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseWithPhoneHandler2(
    private val paymentHost: PurchaseFlowPresenter
) : (PurchaseWithMobilePhone) -> Unit {

    override fun invoke(data: PurchaseWithMobilePhone) {
        paymentHost.updateApplicationPurchaseTypeUseCase.execute(data.purchaseType)
        paymentHost.setPaymentTypeUseCase.execute(PaymentState.Completed)
        paymentHost.router.launcher.open(data.redirectUrl)
    }
}
