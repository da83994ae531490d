/*
 * Backs the payment sheet by loading the discounts of the current product purchase into an
 * observable state and turning the sheet's outcome into purchase events and results. The active
 * purchase target decides between application and product handling in several methods.
 * handleDismiss takes the navigator's pending result or maps one from the resolved purchase.
 * handleResult then publishes it and resets the cached payment data and payment state. Requests
 * started by refresh live until onCleared disposes them.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.MutableSubject

internal class PayViewModel : ViewModel() {

    val serviceLocator = PayComponent.getInstance()

    /** The discounts of [purchase] (coupons and bonuses), as the sheet's coupon screen shows them. */
    val state = MutableStateSubject<PaymentState2>(PaymentState2.Loading)

    /** A coupon or bonus change that failed or was refused; the coupon screen shows it. */
    val errorFlow = MutableSubject<SelectionError>()

    /** The requests under way; they stop with the sheet. */
    val disposables = mutableListOf<Disposable>()

    /** Whether the loyalty programme (bonuses) is on. */
    val bonusesEnabled = lazy(ProvideValueLambda(this))

    /** The purchase whose discounts [refresh] reads. */
    var purchase: ProductPurchase? = null

    /** Reads the discounts of [purchase] from the server into [state]. */
    fun refresh() {
        // With no purchase set there is nothing to load, so the call returns without touching
        // state.
        val purchase = purchase ?: return
        // Discounts already on screen stay during a reload; any other state is reset to Loading
        // first.
        if (state.value !is PaymentState2.PaymentStateValue) state.value = PaymentState2.Loading
        // Loads on the io dispatcher and delivers on main, so state is written from the main
        // thread. The handle is kept for onCleared, and a failure goes to ErrorHandler2 bound to
        // this view model.
        disposables += serviceLocator.discountRepository.value.load(purchase.purchaseId)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(onSuccess = { state.value = PaymentState2.Ready.of(purchase, it) }, onError = ErrorHandler2(this))
    }

    /** The discounts could not be read: the sheet shows none. */
    fun handleError(error: Throwable) {
        serviceLocator.crashReporter.value.report(error)
        state.value = PaymentState2.Error
    }

    /** A later read failed: the discounts shown stay. */
    fun reportError(error: Throwable) {
        serviceLocator.crashReporter.value.report(error)
    }

    override fun onCleared() {
        // Stops every request still running so no callback writes state after the sheet is gone;
        // clearing drops the spent handles.
        disposables.forEach { it.dispose() }
        disposables.clear()
    }

    /**
     * Calls exactly one callback, chosen by the active purchase target, and returns its value. An
     * application target needs a held application purchase, or checkNotNull throws
     * IllegalStateException. Product and subscription update targets pass the held product
     * purchase, which may be null. With no target the problem is reported and the product callback
     * receives null.
     */
    fun <T> resolvePurchase(
        onApplicationPurchaseSuccess: (applicationPurchase: ApplicationPurchase) -> T,
        onProductPurchaseSuccess: (productPurchase: ProductPurchase?) -> T,
    ): T {
        val purchaseTarget = serviceLocator.activePurchaseRepository.value.getActivePurchaseTarget()
        return when (purchaseTarget) {
            is PurchaseTarget.Application -> {
                val applicationPurchase =
                    checkNotNull(serviceLocator.purchaseRepository.value.applicationPurchaseHolder.applicationPurchase)
                onApplicationPurchaseSuccess.invoke(applicationPurchase)
            }

            is PurchaseTarget.Product,
            is PurchaseTarget.UpdateSubscription,
            -> {
                val productPurchase = serviceLocator.purchaseRepository.value.productPurchaseHolder.productPurchase
                onProductPurchaseSuccess.invoke(productPurchase)
            }

            null -> {
                val crashReporter = serviceLocator.crashReporter.value
                crashReporter.report(RuStorePaymentException.RuStorePayInvalidActivePurchase())
                onProductPurchaseSuccess.invoke(null)
            }
        }
    }

    /**
     * Sends one load event per call: appPurchase for application purchases, paySheetLoad with the
     * provider's params for product and subscription update targets. Unlike resolvePurchase, a
     * missing target throws instead of being reported.
     */
    fun trackPaySheetLoad() {
        val purchaseTarget = serviceLocator.activePurchaseRepository.value.getActivePurchaseTarget()
        when (purchaseTarget) {
            is PurchaseTarget.Application -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                val params = buildMap {
                    putAll(analytics.paramsProvider.create())
                    // Put after putAll, so this flag replaces any rustore_payment value the
                    // provider supplied.
                    put("rustore_payment", "1")
                }
                analytics.eventSender.send("appPurchase", params)
            }

            is PurchaseTarget.Product -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                analytics.eventSender.send("paySheetLoad", analytics.paramsProvider.create())
            }

            is PurchaseTarget.UpdateSubscription -> {
                val analytics = serviceLocator.paySheetAnalytics.value
                analytics.eventSender.send("paySheetLoad", analytics.paramsProvider.create())
            }

            null -> {
                throw RuStorePaymentException.RuStorePayInvalidActivePurchase()
            }
        }
    }

    fun handleResult(result: PurchaseResult2) {
        val resultSender = serviceLocator.purchaseResultSender.value
        // Each success, of either result kind, becomes Completed with purchase and invoice ids.
        // Each failure becomes Failed with both ids, and each cancellation becomes Cancelled with
        // the purchase id alone.
        val event: PurchaseEvent = when (result) {
            is PurchaseResult2.PurchaseFlowResult.Success -> PurchaseEvent.Completed(
                result.value.purchaseId,
                result.value.invoiceId,
            )

            is PurchaseResult2.PurchaseStatusResult.Success -> PurchaseEvent.Completed(
                result.value.purchaseId,
                result.value.invoiceId,
            )

            is PurchaseResult2.PurchaseFlowResult.Failure -> PurchaseEvent.Failed(
                result.purchaseId,
                result.invoiceId,
            )

            is PurchaseResult2.PurchaseStatusResult.Failure -> PurchaseEvent.Failed(
                result.purchaseId,
                result.invoiceId,
            )

            is PurchaseResult2.PurchaseFlowResult.Cancelled -> PurchaseEvent.Cancelled(
                result.purchaseId,
            )

            is PurchaseResult2.PurchaseStatusResult.Cancelled -> PurchaseEvent.Cancelled(
                result.purchaseId,
            )
        }
        // The event goes out on the hub's subject, cast to its mutable type, before the raw result
        // goes to the result hub.
        @Suppress("UNCHECKED_CAST")
        (resultSender.purchaseEventHub.dataSource.events as MutableSubject<PurchaseEvent>).emit(event)
        resultSender.purchaseResultHub.dataSource.results.emit(result)
        // Once both are published, the cached payment data is dropped and the payment state
        // returns to Idle.
        serviceLocator.paymentDataCache.value.storage.data = null
        serviceLocator.paymentStateStoreProvider.value.state = PaymentStates.Idle
    }

    /** The sheet was cancelled by the user (back, or a tap outside it). */
    fun handleCancel() {
        val analytics = serviceLocator.paySheetAnalytics.value
        // Application purchases are tagged APPLICATION; a product purchase maps its type, and each
        // part is null when none is held.
        val (productType, invoiceId, purchaseId) = resolvePurchase(
            onApplicationPurchaseSuccess = { Triple(AnalyticsProductType.APPLICATION, it.invoiceId, it.purchaseId) },
            onProductPurchaseSuccess = { Triple(it?.productType?.let(AnalyticsMapper::mapProductType), it?.invoiceId, it?.purchaseId) },
        )
        // The cancel event is sent before the server call, whether or not a purchase id is known.
        PaySheetCancelAnalytics(analytics.paramsProvider, analytics.eventSender).sendPaySheetCancel(productType, invoiceId, purchaseId)
        // The purchase left unpaid is rejected on the server (one already finished stays as it is).
        purchaseId?.let {
            // Runs on io without waiting: success is ignored and a failure is only logged as a
            // warning.
            serviceLocator.cancellationHandler.value.cancel(it)
                .subscribeOn(Dispatchers.io)
                .subscribe(onSuccess = {}, onError = { error -> ApplicationLogger.w(error, "Purchase not rejected") })
        }
    }

    /**
     * The sheet is gone: the result a screen published goes out, or, when none did, the purchase
     * counts as cancelled by the user.
     */
    fun handleDismiss() {
        // A result published by a screen wins. Only without one is a result built from the
        // resolved purchase, by PurchaseResultMapper for application purchases and DiscountMapper
        // otherwise.
        val result = serviceLocator.navigator.takePendingResult() ?: resolvePurchase<PurchaseResult2>(
            onApplicationPurchaseSuccess = PurchaseResultMapper.instance,
            onProductPurchaseSuccess = DiscountMapper.instance,
        )
        handleResult(result)
    }
}
