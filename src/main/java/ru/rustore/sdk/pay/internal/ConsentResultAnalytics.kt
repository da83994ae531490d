/*
 * Builds one analytics event with the user's answer to the payment-system consent prompt and hands
 * it to the sender; general parameters go in first, so event keys of the same name replace them.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

internal class ConsentResultAnalytics(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender
) {

    fun sendConsentResult(
        consentStatus: ConsentStatus,
        paymentSystem: AnalyticsProductType?,
        invoiceId: InvoiceId?,
        purchaseId: PurchaseId,
    ) {
        val properties = buildMap {
            putAll(generalAnalyticsParametersFactory.create())
            // Only GRANTED is reported as "agree"; every other status, such as DENIED or NONE,
            // becomes "not_now".
            put("consent_result", if (consentStatus == ConsentStatus.GRANTED) "agree" else "not_now")
            paymentSystem?.let {
                put("rustore_payment", it.value)
            }
            // The invoice key is left out when the id or its value is null.
            invoiceId?.value?.let {
                put("invoiceId", it)
            }
            put("purchaseId", purchaseId.value)
        }
        analyticsSender.send("PaySheetPaymentPSPConsentResult", properties)
    }

}
