/*
 * Sends the paySheetCancel analytics event. The event merges the factory's base, payment and user
 * parameters with whichever of product type, invoice ID and purchase ID are present.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

internal class PaySheetCancelAnalytics(
    private val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    private val analyticsSender: AnalyticsSender,
) {

    fun sendPaySheetCancel(
        productType: AnalyticsProductType?,
        invoiceId: InvoiceId?,
        purchaseId: PurchaseId?,
    ) {
        // Later puts overwrite earlier ones with the same key. User parameters win over payment
        // and base parameters, and the three optional IDs win over all of them.
        val properties = buildMap {
            putAll(generalAnalyticsParametersFactory.baseParameters())
            putAll(generalAnalyticsParametersFactory.paymentParameters())
            putAll(generalAnalyticsParametersFactory.userParameters())
            // A missing product type, or one with a null value, leaves the rustore_payment key out
            // rather than storing null.
            productType?.value?.let { put(KEY_RUSTORE_PAYMENT, it) }
            invoiceId?.value?.let { put(KEY_INVOICE_ID, it) }
            purchaseId?.value?.let { put(KEY_PURCHASE_ID, it) }
        }
        analyticsSender.send(ANALYTICS_EVENT, properties)
    }

    private companion object {
        const val ANALYTICS_EVENT = "paySheetCancel"
        const val KEY_RUSTORE_PAYMENT = "rustore_payment"
        const val KEY_INVOICE_ID = "invoiceId"
        const val KEY_PURCHASE_ID = "purchaseId"
    }
}
