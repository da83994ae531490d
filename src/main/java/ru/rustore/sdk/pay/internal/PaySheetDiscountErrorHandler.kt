/*
 * Handles a failure of the pay sheet's discount step: it dismisses the sheet, tells the state
 * listener which bonus action failed, then sends a paySheetDiscountError analytics event. The
 * event's parameters come from the provider's base, payment and user parameters plus the product
 * type, ids and error details.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class PaySheetDiscountErrorHandler(
    val dismissAction: PaySheetDismissAction,
    val sheetState: SheetState,
    val analytics: PaySheetDependencies,
    val isDiscountApplied: Boolean,
    val productType: AnalyticsProductType,
    val invoiceId: InvoiceId?,
    val purchaseId: PurchaseId?,
    val stateListener: StateListener
) : (Throwable) -> Unit {
    override fun invoke(
        error: Throwable,
    ) {
        dismissAction(sheetState)
        val optionsState = analytics.paymentAnalytics
        // A true isDiscountApplied reports that selecting the bonus failed; false reports that
        // unselecting it failed.
        val discountEvent = if (isDiscountApplied) {
            BonusSelectError
        } else {
            BonusUnselectError
        }
        stateListener(discountEvent)
        val errorType = AnalyticsMapper.mapError(error)
        val networkException = (error as? RuStorePaymentException.RuStorePaymentNetworkException)?.code
        val errorMessage = error.message.orEmpty()
        // Later puts overwrite earlier keys, so the fixed keys below win over any provider
        // parameter of the same name; invoiceId, purchaseId, error_type and error_code are left
        // out when null.
        val params = buildMap<String, String> {
            putAll(optionsState.paramsProvider.baseParameters())
            putAll(optionsState.paramsProvider.paymentParameters())
            putAll(optionsState.paramsProvider.userParameters())
            put("rustore_payment", productType.value)
            invoiceId?.value?.let { put("invoiceId", it) }
            purchaseId?.value?.let { put("purchaseId", it) }
            put("error_message", errorMessage)
            errorType?.let { put("error_type", it) }
            networkException?.let { put("error_code", it) }
        }
        optionsState.eventSender.send("paySheetDiscountError", params)
    }
}
