/*
 * Handles a failed receipt send. It builds an analytics event from the current product purchase,
 * the purchase id and the error, and sends it. It then switches the receipt screen to its error
 * state, keeping the entered email.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AppUserEmail

internal class ReceiptSendErrorHandler(
    private val store: ReceiptSendingViewModel,
    private val email: AppUserEmail
) : Function1<Throwable, Unit> {

    override fun invoke(throwable: Throwable) {
        val purchase = store.purchaseRepository.repository.productPurchaseHolder.productPurchase
        val analytics = store.analytics
        // The purchase may be null, and then rustore_payment and invoiceId are left out of the
        // event, while purchaseId from the store is always sent.
        val trackingProductPurchaseType = purchase?.productType?.let { AnalyticsMapper.mapProductType(it) }
        val trackingPurchaseInvoiceId = purchase?.invoiceId
        val trackingPurchaseId = store.purchaseId
        val handleThrowable = AnalyticsMapper.mapError(throwable)
        val localizedMessage = throwable.message
        val additionalParameters = mutableMapOf<String, String>()
        additionalParameters.putAll(analytics.generalAnalyticsParametersFactory.create())
        additionalParameters["error_type"] = handleThrowable
        if (trackingProductPurchaseType != null) {
            additionalParameters["rustore_payment"] = trackingProductPurchaseType.value
        }
        trackingPurchaseInvoiceId?.value?.let { value ->
            additionalParameters["invoiceId"] = value
        }
        additionalParameters["purchaseId"] = trackingPurchaseId.value
        // A throwable without a message is reported with an empty error_message.
        additionalParameters["error_message"] = localizedMessage ?: ""
        analytics.analyticsSender.send("PaySheetGetReceiptSendError", additionalParameters)
        // The error state is set only after the event has been sent.
        store.state.value = ReceiptSendingState.ErrorState(email)
    }
}
