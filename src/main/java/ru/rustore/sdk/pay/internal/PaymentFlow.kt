/*
 * Starts a payment with a new card. It marks the active purchase as started and publishes a
 * PaymentStarted event when an invoice id is known. It then asks the payment repository for a card
 * payment, using the stored success and failure URLs and theme. The returned Single is mapped so
 * that a payment for any other purchase id is reported and raised as an error.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

internal class PaymentFlow(
    private val activePurchaseStateRepository: ActivePurchaseStateRepository,
    private val failureUrlRepository: FailureUrlRepository,
    private val logger: CrashReporter,
    private val paymentRepository: PaymentRepository,
    private val purchaseEventRepository: PurchaseEventRepository,
    private val sdkThemeRepository: SdkThemeRepository,
    private val successUrlRepository: SuccessUrlRepository,
) {
    fun payWithNewCard(
        purchaseId: PurchaseId,
        invoiceId: InvoiceId?,
    ): Single<Payment> {
        // The state and event updates run as soon as payWithNewCard is called, before anything
        // subscribes to the returned Single.
        activePurchaseStateRepository.update(PaymentStates.StartedState)
        // Without an invoice id, no PaymentStarted event is sent, but the started state is still
        // set.
        if (invoiceId != null) {
            purchaseEventRepository.update(
                PurchaseEvent.PaymentStarted(
                    purchaseId = purchaseId,
                    invoiceId = invoiceId
                )
            )
        }
        // The redirect URLs and the theme are read at call time, not when the Single runs.
        return paymentRepository.createCardPayment(
            purchaseId = purchaseId,
            successUrl = successUrlRepository.get(),
            failureUrl = failureUrlRepository.get(),
            sdkTheme = sdkThemeRepository.getTheme(),
        ).map { payment ->
            if (payment.purchaseId == purchaseId) {
                payment
            } else {
                // The mismatch is reported to the crash reporter first, then thrown from inside
                // map.
                with(RuStorePaymentException.RuStorePaymentCommonException(
                    "Invalid purchase id for purchase with new card"
                )) {
                    logger.report(this)
                    throw this
                }
            }
        }
    }

}
