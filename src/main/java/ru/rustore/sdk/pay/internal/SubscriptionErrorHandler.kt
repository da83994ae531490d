/*
 * Handles a Payment in four steps. It sends purchase success analytics, using the payment's
 * purchase id with the bound purchase id as the source. It then sets the purchase type to
 * Subscription and sets the payment state to Failed. Finally, it opens the payment's redirect URL
 * in the browser.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

internal class SubscriptionErrorHandler(
    private val viewModel: PurchaseFlowPresenter,
    private val productType: ProductType,
    private val invoiceId: InvoiceId,
    private val purchaseId: PurchaseId,
) : (Payment) -> Unit {

    override fun invoke(purchaseWithNewCard: Payment) {
        viewModel.analytics.sendPurchaseSuccess(
            purchaseId = purchaseWithNewCard.purchaseId,
            productType = AnalyticsMapper.mapProductType(productType),
            invoiceId = invoiceId,
            sourcePurchaseId = purchaseId
        )
        viewModel.updateProductPurchaseTypeUseCase.updatePurchaseType(PurchaseType.Subscription)
        viewModel.setPaymentTypeUseCase.setPaymentType(
            paymentType = PaymentState.Failed,
        )
        viewModel.router.browser.open(purchaseWithNewCard.redirectUrl)
    }
}
