/*
 * Drives the purchase details screen. On creation it reads the active purchase target, loads the
 * matching stored purchase into a state subject, marks the payment as started and requests an ERIP
 * payment URL. Every failure, from a missing purchase to a failed request, goes through
 * publishError, which turns the current state into a failure result and passes it to the
 * navigator. The state subject and resultStore are declared above the init block, so both are
 * ready when init calls publishError. The request subscription is disposed when the view model is
 * cleared.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.asSubject

internal class PurchaseDetailsViewModel(
    val purchaseId: PurchaseId,
    serviceLocator: PayComponent = PayComponent.instance
) : ViewModel() {

    val purchaseRepository = serviceLocator.setPaymentTypeUseCase
    val analytics = serviceLocator.applicationPurchaseUpdater
    val paymentRouter = serviceLocator.updateProductPurchaseTypeUseCase
    val resultStore = serviceLocator.navigatorHolder
    val crashReporter = serviceLocator.crashReporter.value
    val purchaseProcessor = serviceLocator.paySheetAnalytics.value

    /**
     * The state starts as Loading and stays there if no purchase is found. In that case
     * publishError builds a result from purchaseId alone.
     */
    val stateSubject = MutableStateSubject<PurchaseScreenState>(PurchaseScreenState.Loading)
    val state = stateSubject.asSubject()

    /**
     * Kept so that onCleared can dispose the ERIP request. It is assigned once, at the end of
     * init.
     */
    private val purchaseSubscription: Disposable?

    init {
        val activePurchaseProvider = serviceLocator.activePurchaseRepository.value
        val purchaseHolders = serviceLocator.purchaseRepository.value
        val purchaseDependencies = serviceLocator.purchaseDependencies
        val sessionProvider = serviceLocator.sessionProvider

        // The target decides which holder is read. UpdateSubscription reads the product holder,
        // just as Product does, and builds the same Product state.
        val active = activePurchaseProvider.getActivePurchaseTarget()
        when (active) {
            is PurchaseTarget.Application -> {
                val purchase = purchaseHolders.applicationPurchaseHolder.applicationPurchase
                if (purchase == null) {
                    val exception =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase("Application purchase is null.")
                    // Each missing-purchase branch reports the exception and publishes it while
                    // the state is still Loading. The failure result therefore carries only the
                    // view model's purchaseId.
                    crashReporter.report(exception)
                    publishError(exception)
                } else {
                    stateSubject.value = PurchaseScreenState.Application(purchase)
                }
            }
            is PurchaseTarget.Product -> {
                val purchase = purchaseHolders.productPurchaseHolder.productPurchase
                if (purchase == null) {
                    val exception =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase("Product purchase is null.")
                    crashReporter.report(exception)
                    publishError(exception)
                } else {
                    stateSubject.value =
                        PurchaseScreenState.Product(
                            purchase = purchase,
                            isSandbox = purchase.sandbox,
                            // The pay server names no production tests.
                            isProductionTestsEnable = false,
                            user = sessionProvider.paymentSession,
                            hidden = purchaseHolders.productPurchaseHolder.whiteLabel,
                        )
                }
            }
            is PurchaseTarget.UpdateSubscription -> {
                val purchase = purchaseHolders.productPurchaseHolder.productPurchase
                if (purchase == null) {
                    val exception =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase("Update subscription purchase is null.")
                    crashReporter.report(exception)
                    publishError(exception)
                } else {
                    stateSubject.value =
                        PurchaseScreenState.Product(
                            purchase = purchase,
                            isSandbox = purchase.sandbox,
                            isProductionTestsEnable = false,
                            user = sessionProvider.paymentSession,
                            hidden = purchaseHolders.productPurchaseHolder.whiteLabel,
                        )
                }
            }
            // With no active target, the state also stays Loading, and the code below still runs,
            // including the ERIP request.
            null -> {
                val exception =
                    RuStorePaymentException.RuStorePayInvalidActivePurchase("Active purchase is null")
                crashReporter.report(exception)
                publishError(exception)
            }
        }

        // Loading gives a null invoice id, so PaymentStarted is sent only when a purchase was
        // loaded.
        val invoiceId = when (val currentState = stateSubject.value) {
            is PurchaseScreenState.Application -> {
                currentState.purchase.invoiceId
            }
            is PurchaseScreenState.Product -> {
                currentState.purchase.invoiceId
            }
            PurchaseScreenState.Loading -> null
        }

        // The started state is set in every case, including after a missing purchase was reported.
        purchaseDependencies.activePurchaseStateRepository.update(PaymentStates.StartedState)
        invoiceId?.let {
            purchaseDependencies.eventHub.update(
                PurchaseEvent.PaymentStarted(
                    purchaseId = purchaseId,
                    invoiceId = invoiceId
                )
            )
        }

        // EripPurchaseValidator maps the URL result, which is then delivered on the main
        // dispatcher to PaySheetEripRedirectAction. An error anywhere in the chain goes to
        // publishError.
        purchaseSubscription = purchaseDependencies.paymentRepository
            .getEripPaymentUrl(purchaseId = purchaseId)
            .map(EripPurchaseValidator(purchaseId, purchaseDependencies))
            .observeOn(Dispatchers.main)
            .subscribe(PaySheetEripRedirectAction(this), ::publishError)
    }

    /**
     * Builds a status failure. Each field is taken from the purchase when one is given. Without a
     * purchase, purchaseId falls back to the view model's own and the other fields are null; for
     * example, buildResult(null, e) fills only purchaseId and cause.
     */
    fun buildResult(
        purchase: ProductPurchase?,
        error: Throwable
    ): PurchaseResult2.PurchaseStatusResult.Failure =
        PurchaseResult2.PurchaseStatusResult.Failure(
            purchaseId = purchase?.purchaseId ?: purchaseId,
            invoiceId = purchase?.invoiceId,
            productId = purchase?.productId,
            orderId = purchase?.orderId,
            cause = error,
            purchaseType = purchase?.purchaseType,
            productType = purchase?.productType,
            quantity = purchase?.purchaseInfo?.quantity,
            sandbox = purchase?.sandbox
        )

    /**
     * The result type depends on the state: Loading and Product give a status failure, and
     * Application gives a flow failure. The result is published with isUserInteraction set to
     * false.
     */
    fun publishError(error: Throwable) {
        val purchaseResult = when (val state = stateSubject.value) {
            PurchaseScreenState.Loading -> buildResult(null, error)
            is PurchaseScreenState.Application -> {
                PurchaseResult2.PurchaseFlowResult.Failure(
                    purchaseId = state.purchase.purchaseId,
                    invoiceId = state.purchase.invoiceId,
                    cause = error,
                    purchaseType = state.purchase.purchaseType
                )
            }
            is PurchaseScreenState.Product -> {
                buildResult(state.purchase, error)
            }
        }
        resultStore.navigator.publishResult(purchaseResult, isUserInteraction = false)
    }

    /**
     * Disposing ends the subscription, whose success and error callbacks both refer to this view
     * model.
     */
    override fun onCleared() {
        purchaseSubscription?.dispose()
        super.onCleared()
    }
}
