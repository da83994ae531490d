/*
 * Handles the user's choice to pay with ERIP from the pay sheet. It acts on the current screen
 * state to record the purchase type, then resets the stored payment type and sends a
 * redirect-start analytics event. Finally it asks the navigator to open the payment URL, followed
 * by the payment for the purchase id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class PaySheetEripRedirectAction(private val viewModel: PurchaseDetailsViewModel) : (Erip) -> Unit {

    override fun invoke(paymentWithErip: Erip) {
        // Each screen state takes its own route: Product updates the router's purchase type,
        // Application records it through analytics, and Loading is reported to the crash reporter
        // and published as a common payment error.
        when (viewModel.stateSubject.value) {
            is PurchaseScreenState.Loading -> {
                val exception = RuStorePaymentException.RuStorePaymentCommonException(
                    "Unsupported purchase type during purchase with ERIP."
                )
                viewModel.crashReporter.reportError(exception)
                viewModel.publishError(exception)
            }
            is PurchaseScreenState.Product -> {
                viewModel.paymentRouter.updatePurchaseType(paymentWithErip.purchaseType)
            }
            is PurchaseScreenState.Application -> {
                viewModel.analytics.applyPurchase(paymentWithErip.purchaseType)
            }
        }
        // Resets the stored payment type to PaymentState.Initial before the redirect is tracked
        // and opened.
        viewModel.purchaseRepository.setPaymentType(PaymentState.Initial)
        // The state is read again to resolve the payment type reported with the redirect event
        val trackingPurchaseType = when (val state = viewModel.stateSubject.value) {
            is PurchaseScreenState.Loading -> null
            is PurchaseScreenState.Product -> AnalyticsMapper.mapProductType(state.purchase.productType)
            is PurchaseScreenState.Application -> AnalyticsProductType.APPLICATION
        }
        val paySheetAnalytics = viewModel.purchaseProcessor
        val additionalParameters = mutableMapOf<String, String>()
        // General parameters are put in first, so the keys written after them replace any general
        // keys of the same name.
        additionalParameters.putAll(paySheetAnalytics.paramsProvider.create())
        // rustore_payment is only added for the Product and Application states, so it is left out
        // when the state is Loading.
        if (trackingPurchaseType != null) {
            additionalParameters["rustore_payment"] = trackingPurchaseType.value
        }
        additionalParameters["invoiceId"] = paymentWithErip.invoiceId.value
        additionalParameters["purchaseId"] = paymentWithErip.purchaseId.value
        paySheetAnalytics.eventSender.send("PaySheetPaymentERIP.redirect.start", additionalParameters)
        // The URL is opened before the payment for the purchase id, and both calls go through the
        // same navigator.
        viewModel.resultStore.navigator.openUrl(paymentWithErip.paymentUrl.value)
        viewModel.resultStore.navigator.openPayment(paymentWithErip.purchaseId)
    }
}
