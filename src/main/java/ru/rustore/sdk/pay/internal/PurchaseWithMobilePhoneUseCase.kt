/*
 * Starts paying for a purchase through the mobile phone account and checks that the server's
 * answer is for the same purchase. pay records the start in the active purchase state and, when
 * there is an invoice, as a purchase event, then asks the payment repository. PurchaseIdValidator
 * maps the reply and rejects one that carries another purchase id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

internal class PurchaseWithMobilePhoneUseCase(
    private val activePurchaseStateRepository: ActivePurchaseStateRepository,
    private val failureUrlRepository: FailureUrlRepository,
    private val logger: CrashReporter,
    private val paymentRepository: PaymentRepository,
    private val purchaseEventRepository: PurchaseEventRepository,
    private val sdkThemeRepository: SdkThemeRepository,
    private val successUrlRepository: SuccessUrlRepository,
) {

    fun pay(purchaseId: PurchaseId, invoiceId: InvoiceId?): Single<PurchaseWithMobilePhone> {
        // These updates run when pay is called, before the returned Single is subscribed.
        activePurchaseStateRepository.update(PaymentStates.StartedState)

        // No PaymentStarted event is recorded without an invoice id.
        if (invoiceId != null) {
            purchaseEventRepository.update(
                PurchaseEvent.PaymentStarted(purchaseId = purchaseId, invoiceId = invoiceId)
            )
        }

        // The redirect addresses sent to the server are constants.
        val successUrl = Url("https://payments.example/payment/redirect/success")

        val failureUrl = Url("https://payments.example/payment/redirect/fail")

        val theme: SdkTheme = sdkThemeRepository.getTheme()

        return paymentRepository.payPurchaseWithMobilePhone(
            successUrl = successUrl,
            failureUrl = failureUrl,
            sdkTheme = theme,
            purchaseId = purchaseId
        ).map(PurchaseIdValidator(purchaseId, this))
    }

    private class PurchaseIdValidator(
        private val purchaseId: PurchaseId,
        private val useCase: PurchaseWithMobilePhoneUseCase,
    ) : (PurchaseWithMobilePhone) -> PurchaseWithMobilePhone {

        override fun invoke(payment: PurchaseWithMobilePhone): PurchaseWithMobilePhone {
            // A reply carrying another purchase id is reported to the crash reporter and then
            // thrown as RuStorePaymentCommonException.
            if (payment.purchaseId == purchaseId) {
                return payment
            }

            val exception = RuStorePaymentException.RuStorePaymentCommonException(
                "Invalid purchase id for purchase with mobile phone account"
            )

            useCase.logger.report(exception)
            throw exception
        }
    }
}
