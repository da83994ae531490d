/*
 * Sends a chosen payment method either to a navigator screen or to an asynchronous payment call,
 * and turns failures into a Failure result published through the navigator. handlePaymentMethod
 * first records analytics, then branches on the method: most branches only navigate, while
 * Installment and SbpQr invoke startCallback, subscribe to a reactive single on the io dispatcher,
 * observe it on main, and hand the subscription's Disposable to the supplied consumer. The async
 * error paths and the unsupported-method branch all end in reportError. reportError reads the
 * stored product purchase to fill in the Failure fields.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Holds no mutable state of its own; the lifetime of each started subscription is left to the
 * DisposableConsumer passed in on each call.
 */
internal class PurchaseFlowPresenter(
    private val purchaseWithNewCardUseCase: PaymentFlow,
    private val purchaseWithMobilePhoneUseCase: PurchaseWithMobilePhoneUseCase,
    private val updateApplicationPurchaseTypeUseCase: ApplicationPurchaseUpdater,
    val updateProductPurchaseTypeUseCase: UpdateProductPurchaseTypeUseCase,
    val setPaymentTypeUseCase: SetPaymentTypeUseCase,
    private val getProductPurchaseUseCase: GetProductPurchaseUseCase,
    val router: BrowserLinks,
    val analytics: PaySheetAnalytics,
    private val logger: CrashReporter
) {

    /**
     * Publishes a Failure built from whatever purchase is stored when the error happens, with
     * isUserInteraction set to false; the exception is never rethrown.
     */
    fun reportError(e: Throwable) {
        // Read at error time rather than taken from handlePaymentMethod's arguments, so the
        // Failure reflects the stored purchase; when this returns null, every field except cause
        // is null.
        val purchase = getProductPurchaseUseCase.execute()
        val purchaseId = purchase?.purchaseId
        val invoiceId = purchase?.invoiceId
        val orderId = purchase?.orderId
        // Quantity is read only from ProductDetails; for SubscriptionDetails the as? cast yields
        // null, so the Failure carries no quantity.
        val productDetails = purchase?.purchaseInfo as? ProductInfo.ProductDetails
        val quantity = productDetails?.quantity
        val productId = purchase?.productId
        val purchaseType = purchase?.purchaseType
        val productType = purchase?.productType
        val sandbox = purchase?.sandbox

        router.navigator.publishResult(
            result = PurchaseResult2.PurchaseStatusResult.Failure(
                purchaseId = purchaseId,
                invoiceId = invoiceId,
                orderId = orderId,
                productId = productId,
                quantity = quantity,
                purchaseType = purchaseType,
                productType = productType,
                sandbox = sandbox,
                cause = e,
            ),
            isUserInteraction = false
        )
    }

    /**
     * Only the Installment and SbpQr branches call startCallback or pass anything to
     * disposableCollector; every other branch returns right after navigating or reporting.
     */
    fun handlePaymentMethod(
        purchaseId: PurchaseId,
        invoiceId: InvoiceId,
        productType: ProductType,
        paymentMethod: PaymentMethod,
        couponType: CouponType,
        startCallback: StartCallback,
        disposableCollector: DisposableConsumer
    ) {
        // Analytics is recorded for every method, including Cash and unsupported ones that then
        // end in a Failure.
        analytics.trackPaymentMethod(
            AnalyticsMapper.mapProductType(productType),
            invoiceId = invoiceId,
            purchaseId = purchaseId,
            paymentMethodType = paymentMethod,
            couponType = couponType
        )

        // SavedCard takes its binding id from the method object, and SbpBinding takes both its
        // binding id and purchaseId; every other navigating branch passes purchaseId alone.
        when (paymentMethod) {
            is PaymentMethod.Installment -> {
                // Invoked before the request is subscribed, so it runs ahead of any onSuccess or
                // onError callback.
                startCallback.invoke()
                // The payment call runs on io and its result arrives on main, where navigation
                // happens. A result with an iframeUrl opens the newCard screen, and one without
                // opens the status screen; for example, iframeUrl null leads to
                // openStatus(purchaseId). An error publishes a Failure through reportError and
                // then logs it.
                disposableCollector.invoke(
                    purchaseWithNewCardUseCase
                        .payWithNewCard(
                            purchaseId = purchaseId,
                            invoiceId = invoiceId
                        )
                        .subscribeOn(Dispatchers.io)
                        .observeOn(Dispatchers.main)
                        .subscribe(
                            onSuccess = { paymentResult ->
                                if (paymentResult.iframeUrl != null) {

                                    // Открываем редирект
                                    router.navigator.newCard(purchaseId)
                                } else {
                                    // Открываем статус заказа
                                    router.navigator.openStatus(purchaseId = purchaseId)
                                }
                            },
                            onError = { e ->
                                reportError(e)

                                ApplicationLogger.w(
                                    throwable = e,
                                    message = "intentHandler.accept: Error purchase flow (new card)"
                                )
                            }
                        )
                )
            }

            is PaymentMethod.SavedCard -> {
                // Экран запуска FPL или СДК
                router.navigator.savedCard(paymentMethod.bindingId)
            }

            // Navigates by purchaseId alone and starts no payment call here.
            PaymentMethod.OtherMethod -> {
                // Экран запуска FPL или СДК
                router.navigator.otherMethod(purchaseId)
            }

            PaymentMethod.Sbp -> {
                // Экран запуска FPL или СДК
                router.navigator.sbp(purchaseId)
            }

            // Navigation only; no callback or subscription is involved.
            PaymentMethod.Erip -> {
                router.navigator.erip(purchaseId)
            }

            is PaymentMethod.SbpBinding -> {
                // Экран запуска FPL
                router.navigator.sbpBinding(paymentMethod.bindingId, purchaseId)
            }

            PaymentMethod.Loan -> {
                // Экран запуска FPL
                router.navigator.loan(purchaseId)
            }

            // Same flow as Installment, except that any successful result opens the status screen
            // without looking at the returned value.
            PaymentMethod.SbpQr -> {
                startCallback.invoke()
                disposableCollector.invoke(
                    purchaseWithMobilePhoneUseCase
                        .pay(
                            purchaseId = purchaseId,
                            invoiceId = invoiceId
                        )
                        .subscribeOn(Dispatchers.io)
                        .observeOn(Dispatchers.main)
                        .subscribe(
                            onSuccess = {
                                // Открываем статус заказа
                                router.navigator.openStatus(
                                    purchaseId = purchaseId
                                )
                            },
                            onError = { e ->
                                reportError(e)
                                ApplicationLogger.w(
                                    throwable = e,
                                    message = "intentHandler.accept: Error purchase with mobile phone"
                                )
                            }
                        )
                )
            }

            // Only navigates, unlike Installment, which first calls payWithNewCard and chooses a
            // screen from its result.
            PaymentMethod.NewCard -> {
                // Экран запуска FPL
                router.navigator.newCard(purchaseId)
            }

            // Cash has no handler here and is treated the same way as an unsupported method.
            PaymentMethod.Cash, is PaymentMethod.UnsupportedMethod -> {
                // The message embeds the method's string form, so the report shows which method
                // was rejected.
                val e = RuStorePaymentException.RuStorePaymentCommonException(
                    "Unsupported payment method: $paymentMethod"
                )
                // Reported to the crash tracer first, then published as a Failure; nothing is
                // thrown, so handlePaymentMethod returns normally.
                logger.tracer.report(e)
                reportError(e)
            }
        }
    }
}
