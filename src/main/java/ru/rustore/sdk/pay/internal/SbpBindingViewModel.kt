/*
 * Drives one binding screen. On creation it finds the active purchase target, stores the matching
 * purchase in a state subject, announces the payment start, then watches the binding status and
 * hands success or failure to a result sink. Every dependency is taken from the PayComponent
 * service locator inside init, so PayComponent must be set up before this view model is created.
 * State is filled in before the status subscription starts, so publishError can build failures
 * from whatever purchase was found. If none was found, state stays Initial and failures fall back
 * to the constructor's purchaseId.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

internal class SbpBindingViewModel(
    bindingId: String,
    private val purchaseId: PurchaseId,
) : ViewModel() {

    private val bindingRepository: SetPaymentTypeUseCase
    private val purchaseRepository: ApplicationPurchaseUpdater

    private val bindingStore: UpdateProductPurchaseTypeUseCase

    private val resultSink: SbpResultSink
    private val crashReporter: CrashReporter

    /**
     * Starts as Initial and is set only in init, at most once, when a purchase is found. Observers
     * read it through stateFlow.
     */
    private val state = MutableStateSubject<PurchaseState>(PurchaseState.Initial)
    val stateFlow: Subject<PurchaseState> = state.asSubject()

    /**
     * Holds the status subscription, which is disposed in onCleared.
     */
    private val disposable: Disposable?

    init {
        val serviceLocator = PayComponent.getInstance()

        val purchaseRepositoryHolder = serviceLocator.purchaseRepositoryHolder
        val paymentRepositoryHolder = serviceLocator.paymentRepositoryHolder
        val productRepositoryHolder = serviceLocator.getProductPurchaseUseCase.value

        val sbpBindingDependencies = serviceLocator.sbpBindingDependencies

        bindingRepository = serviceLocator.setPaymentTypeUseCase
        purchaseRepository = serviceLocator.applicationPurchaseUpdater
        bindingStore = serviceLocator.updateProductPurchaseTypeUseCase

        resultSink = serviceLocator.sbpResultSink
        crashReporter = serviceLocator.crashReporter.value

        val bonusesStateHolder = serviceLocator.bonusesStateHolder
        val productInfoHolder = serviceLocator.productInfoHolder

        // Each branch either stores the found purchase in state, or reports and publishes an
        // invalid-active-purchase error. A null target is handled the same way as a missing
        // purchase.
        when (val activePurchase = purchaseRepositoryHolder.repository.getActivePurchaseTarget()) {
            is PurchaseTarget.Application -> {
                val applicationPurchase = paymentRepositoryHolder.repository.applicationPurchaseHolder.applicationPurchase
                if (applicationPurchase == null) {
                    val purchaseError =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase(
                            "Application purchase is null"
                        )
                    // The error is reported and published while state is still Initial, so
                    // publishError builds a status failure that carries only the constructor's
                    // purchaseId.
                    crashReporter.report(purchaseError)
                    publishError(purchaseError)
                } else {
                    state.value = PurchaseState.Application(applicationPurchase)
                }
            }

            is PurchaseTarget.Product -> {
                val productPurchase = productRepositoryHolder.execute()
                if (productPurchase == null) {
                    val purchaseError =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase(
                            "Product purchase is null"
                        )
                    crashReporter.report(purchaseError)
                    publishError(purchaseError)
                } else {
                    // A product purchase also records whether bonuses are enabled and whether
                    // subscription binding is supported.
                    state.value = PurchaseState.Product(
                        productPurchase = productPurchase,
                        needButBonuses = bonusesStateHolder.getIsBonusesEnabled(),
                        sbolSubscriptionBindingSupported = productInfoHolder.isSbolSubscriptionBindingSupported()
                    )
                }
            }

            is PurchaseTarget.UpdateSubscription -> {
                val productPurchase = productRepositoryHolder.execute()
                if (productPurchase == null) {
                    val purchaseError =
                        RuStorePaymentException.RuStorePayInvalidActivePurchase(
                            "Update subscription purchase is null"
                        )
                    crashReporter.report(purchaseError)
                    publishError(purchaseError)
                } else {
                    // Builds the same state as the Product branch, but subscription binding
                    // support is always false when a subscription is being updated.
                    state.value = PurchaseState.Product(
                        productPurchase = productPurchase,
                        needButBonuses = bonusesStateHolder.getIsBonusesEnabled(),
                        sbolSubscriptionBindingSupported = false
                    )
                }
            }

            null -> {
                val purchaseError =
                    RuStorePaymentException.RuStorePayInvalidActivePurchase(
                        "Active purchase is null."
                    )
                crashReporter.report(purchaseError)
                publishError(purchaseError)
            }
        }

        // Initial means the lookup failed. In that case invoiceId is null and no PaymentStarted
        // event is sent below.
        val invoiceId = when (val value = state.value) {
            PurchaseState.Initial -> null
            is PurchaseState.Application -> {
                value.purchase.invoiceId
            }

            is PurchaseState.Product -> {
                value.productPurchase.invoiceId
            }
        }

        // Runs on every path, including after a lookup error has already been published.
        sbpBindingDependencies.updateState(PaymentStates.StartedState)

        if (invoiceId != null) {
            sbpBindingDependencies
                .publish(PurchaseEvent.PaymentStarted(purchaseId, invoiceId))
        }

        // Status is requested for the bindingId passed as invoiceId, with product type
        // SBP_BINDING, rather than for the purchase's own invoice. Results are moved to the main
        // dispatcher before the callbacks reach the sink.
        disposable = sbpBindingDependencies.getStatus(
            invoiceId = bindingId,
            productType = "SBP_BINDING",
            purchaseId = purchaseId
        ).observeOn(Dispatchers.main).subscribe(
            { status ->
                when (status) {
                    // Success sends a status result that carries only purchaseId. Both failure
                    // statuses and stream errors go through publishError.
                    StatusSuccess ->
                        resultSink.onPurchaseStatusResult(
                            PurchaseStatusResultSuccess(purchaseId = purchaseId)
                        )

                    is StatusFailure ->
                        publishError(status.error)
                }
            },
            ::publishError
        )
    }

    /**
     * Picks the shape of the failure from the current state. An Application purchase gives a flow
     * failure with its own ids and type, while Initial and Product give a status failure built by
     * buildErrorResult. Every path ends in onPurchaseFlowResult.
     */
    private fun publishError(exception: Throwable) {
        val error = when (val value = state.value) {
            PurchaseState.Initial -> {
                buildErrorResult(null, exception)
            }

            is PurchaseState.Application -> {
                val purchase = value.purchase
                PurchaseResult2.PurchaseFlowResult.Failure(
                    purchaseId = purchase.purchaseId,
                    invoiceId = purchase.invoiceId,
                    purchaseType = purchase.purchaseType,
                    cause = exception,
                )
            }

            is PurchaseState.Product -> {
                buildErrorResult(value.productPurchase, exception)
            }
        }

        resultSink.onPurchaseFlowResult(error)
    }

    /**
     * With a null product, every field except purchaseId and cause is null, and purchaseId falls
     * back to the constructor's value. With a product, the product's own purchaseId is used.
     */
    private fun buildErrorResult(product: ProductPurchase?, exception: Throwable) = PurchaseResult2.PurchaseStatusResult.Failure(
        purchaseId = product?.purchaseId ?: purchaseId,
        invoiceId = product?.invoiceId,
        orderId = product?.orderId,
        productId = product?.productId,
        quantity = product?.purchaseInfo?.quantity,
        purchaseType = product?.purchaseType,
        productType = product?.productType,
        sandbox = product?.sandbox,
        cause = exception,
    )

    /**
     * Stops the status subscription when the view model is cleared.
     */
    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }
}
