/*
 * Handles a successful mobile-phone purchase for the purchase flow presenter. It logs success to
 * analytics, stores the returned purchase type and marks the payment as Completed. Last, it opens
 * the returned redirect URL in the browser.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseWithPhoneHandler(
    private val viewModel: PurchaseFlowPresenter,
    private val productType: ProductType,
    private val invoiceId: InvoiceId?,
    private val purchaseId: PurchaseId?,
) : (PurchaseWithMobilePhone) -> Unit {

    override fun invoke(purchaseWithMobilePhone: PurchaseWithMobilePhone) {
        // orderId comes from the phone purchase result, while invoiceId and purchaseId are the
        // values given to the constructor.
        viewModel.analytics.logPurchaseSuccess(
            orderId = purchaseWithMobilePhone.purchaseId,
            method = AnalyticsMapper.mapProductType(productType),
            invoiceId = invoiceId,
            purchaseId = purchaseId,
        )
        viewModel.updateProductPurchaseTypeUseCase.updatePurchaseType(purchaseWithMobilePhone.purchaseType)
        viewModel.setPaymentTypeUseCase.setPaymentType(PaymentState.Completed)
        viewModel.router.browser.open(purchaseWithMobilePhone.redirectUrl)
    }
}
