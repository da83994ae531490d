package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.subject.MutableSubject

/**
 * Bridges the pay screen to the service locator for purchase results, analytics and final outcome
 * delivery.
 */
internal class PayViewModel : ViewModel() {

    val serviceLocator = PayComponent.getInstance()

    /**
     * Picks the callback by the active purchase target; product and subscription update share the
     * product callback.
     */
    fun <T> resolvePurchase(
        onApplicationPurchaseSuccess: (applicationPurchase: ApplicationPurchase) -> T,
        onProductPurchaseSuccess: (productPurchase: ProductPurchase?) -> T,
    ): T {
        val purchaseTarget = serviceLocator.activePurchaseProvider.value.repository.activePurchase.target
        return when (purchaseTarget) {
            is PurchaseTarget.ApplicationTarget -> {
                val applicationPurchase =
                    serviceLocator.applicationPurchaseProvider.value.purchaseState.purchase.applicationPurchase
                onApplicationPurchaseSuccess.invoke(applicationPurchase)
            }

            is PurchaseTarget.ProductTarget,
            is PurchaseTarget.UpdateSubscriptionTarget,
            -> {
                val productPurchase = serviceLocator.productPurchaseProvider.value.useCase.purchase.productPurchase
                onProductPurchaseSuccess.invoke(productPurchase)
            }

            // With no active target the invalid-purchase error is reported, not thrown, and the
            // product callback receives null so the screen can still finish.
            null -> {
                val crashReporter = serviceLocator.crashReporter.value
                crashReporter.tracer.report(RuStorePaymentException.RuStorePayInvalidActivePurchase())
                onProductPurchaseSuccess.invoke(null)
            }
        }
    }

    /**
     * Sends the load event for the active target; application purchases send "appPurchase" with an
     * extra "rustore_payment" = "1" parameter, the rest send "paySheetLoad".
     */
    fun trackPaySheetLoad() {
        val purchaseTarget = serviceLocator.activePurchaseProvider.value.repository.activePurchase.target
        when (purchaseTarget) {
            is PurchaseTarget.ApplicationTarget -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                val params = buildMap {
                    putAll(analytics.paramsProvider.createParams())
                    put("rustore_payment", "1")
                }
                analytics.eventSender.send("appPurchase", params)
            }

            is PurchaseTarget.ProductTarget -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                analytics.eventSender.send("paySheetLoad", analytics.paramsProvider.createParams())
            }

            is PurchaseTarget.UpdateSubscriptionTarget -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                analytics.eventSender.send("paySheetLoad", analytics.paramsProvider.createParams())
            }

            null -> {
                // Unlike resolvePurchase, a missing target throws here.
                throw RuStorePaymentException.RuStorePayInvalidActivePurchase()
            }
        }
    }

    /**
     * Turns the outcome into an event, publishes both, then clears the cached payment data and
     * returns the state to Idle.
     */
    fun handleResult(result: PurchaseOutcome) {
        val resultSender = serviceLocator.purchaseResultSender.value
        val event: PurchaseEvent = when (result) {
            is PurchaseOutcome.PurchaseFlowResult.PurchaseFlowSuccess -> PurchaseEvent.CompletedEvent(
                result.value.purchaseId,
                result.value.invoiceId,
            )

            is PurchaseOutcome.PurchaseStatusResult.PurchaseStatusSuccess -> PurchaseEvent.CompletedEvent(
                result.value.purchaseId,
                result.value.invoiceId,
            )

            is PurchaseOutcome.PurchaseFlowResult.PurchaseFlowFailure -> PurchaseEvent.FailedEvent(
                result.purchaseId,
                result.invoiceId,
            )

            is PurchaseOutcome.PurchaseStatusResult.PurchaseStatusFailure -> PurchaseEvent.FailedEvent(
                result.purchaseId,
                result.invoiceId,
            )

            is PurchaseOutcome.PurchaseFlowResult.PurchaseFlowCancelled -> PurchaseEvent.CancelledEvent(
                result.purchaseId,
            )

            is PurchaseOutcome.PurchaseStatusResult.PurchaseStatusCancelled -> PurchaseEvent.CancelledEvent(
                result.purchaseId,
            )
        }
        // Flow and status results of the same kind give the same event, so listeners cannot tell
        // which path ended the purchase.
        @Suppress("UNCHECKED_CAST")
        (resultSender.purchaseEventHub.dataSource.events as MutableSubject<PurchaseEvent>).emit(event)
        resultSender.purchaseResultHub.dataSource.results.emit(result)
        // Cleanup runs after both emits, so listeners still see the cached data while handling the
        // event.
        serviceLocator.paymentDataCache.value.storage.data = null
        serviceLocator.paymentStateHolder.value.state = PaymentStates.Idle
    }
}
