package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

/**
 * Owns the bank apps screen state and finishes the flow with a failure result on errors.
 */
internal class BankAppsViewModel(
    serviceLocator: PayServiceLocator,
    private val purchaseId: PurchaseId,
) : ViewModel() {

    /**
     * Used when no locator is passed; resolves dependencies from the shared pay component.
     */
    constructor(purchaseId: PurchaseId) : this(PayComponentHolder.getPayComponent(), purchaseId)

    private val purchaseStateSource: PurchaseRepositoryHolder = serviceLocator.purchaseRepositoryHolder
    private val purchaseResultSource: GetApplicationPurchaseUseCase = serviceLocator.getApplicationPurchaseUseCase
    private val orderSource: GetProductPurchaseUseCase = serviceLocator.getProductPurchaseUseCase
    private val serviceHandler: RepositoryHolder2 = serviceLocator.repositoryHolder2
    private val paymentNavigator: SbpPaymentFlow = serviceLocator.sbpPaymentFlow
    private val sessionSource: ApplicationPurchaseUpdater = serviceLocator.applicationPurchaseUpdater
    private val billingSource: UpdateProductPurchaseTypeUseCase = serviceLocator.updateProductPurchaseTypeUseCase
    private val resultSender: NavigatorHolder4 = serviceLocator.navigatorHolder4
    private val deliverySource: SetPaymentTypeUseCase = serviceLocator.setPaymentTypeUseCase
    private val statusSource: PaymentStatusSource = serviceLocator.paymentStatusSource
    private val crashReporter: CrashReporter = serviceLocator.crashReporter

    /**
     * Starts in Loading until the bank apps request emits success or error.
     */
    private val stateSubject: MutableStateSubject<BankAppsState> = MutableStateSubject(BankAppsState.Loading)

    val state: Subject<BankAppsState> = stateSubject.asSubject()

    private val disposables = mutableListOf<Disposable>()

    init {
        val getBankAppsUseCase: GetBankAppsUseCase = serviceLocator.getBankAppsUseCase
        // Results are delivered on the main thread; the subscription is kept so onCleared can
        // dispose it.
        disposables += getBankAppsUseCase.invoke()
            .observeOn(Dispatchers.main)
            .subscribe(
                BankAppsSuccessObserver(this),
                BankAppsErrorObserver(this),
            )
    }

    /**
     * Which cache holds the invoice depends on the active purchase target; no target gives null.
     */
    fun getInvoiceId(): InvoiceId? = when (purchaseStateSource.repository.targetCache.value) {
        is PurchaseTarget.ApplicationTarget -> purchaseResultSource.repository.cache.value?.invoiceId
        is PurchaseTarget.ProductTarget,
        is PurchaseTarget.UpdateSubscriptionTarget -> orderSource.repository.cache.value?.invoiceId
        null -> null
    }

    fun handleError(throwable: Throwable) {
        // Every branch finishes the screen, so exactly one result is always sent per error.
        when (purchaseStateSource.repository.targetCache.value) {
            is PurchaseTarget.ApplicationTarget -> {
                val purchaseFlowFailure = purchaseResultSource.repository.cache.value?.let {
                    // If the application purchase is not cached, a failure with null ids is still
                    // sent so the caller gets a result.
                    PurchaseResult2.ApplicationPurchaseResult.PurchaseFlowFailure(
                        it.purchaseId,
                        it.invoiceId,
                        it.purchaseType,
                        throwable,
                    )
                } ?: PurchaseResult2.ApplicationPurchaseResult.PurchaseFlowFailure(
                    null,
                    null,
                    null,
                    throwable,
                )
                resultSender.navigator.finishWithResult(purchaseFlowFailure, true)
            }

            is PurchaseTarget.ProductTarget -> reportFailure(throwable)
            is PurchaseTarget.UpdateSubscriptionTarget -> reportFailure(throwable)

            // A missing target is unexpected here: it is reported to the tracer and then sent as a
            // failure.
            null -> {
                val exception = RuStorePaymentException.RuStorePayInvalidActivePurchase(
                    "Invalid active purchase type on the Bank Apps screen"
                )
                crashReporter.tracer.report(exception)
                reportFailure(exception)
            }
        }
    }

    /**
     * Every field is null-safe, so a failure result is sent even when no order is cached.
     */
    private fun reportFailure(e: Throwable) = with(orderSource.repository.cache.value) {
        val purchaseFlowFailure = PurchaseResult2.PurchaseStatusResult.PurchaseStatusFailure(
            this?.orderId,
            this?.purchaseId,
            this?.productId,
            this?.invoiceId,
            this?.params?.quantity,
            this?.purchaseType,
            this?.isTest,
            this?.productType,
            e,
        )
        resultSender.navigator.finishWithResult(purchaseFlowFailure, true)
    }

    override fun onCleared() {
        // Disposes the bank apps subscription so no callback touches a cleared view model.
        disposables.forEach(Disposable::dispose)
        super.onCleared()
    }

    companion object {

        /**
         * Application purchases map directly; product and subscription types come from the cached
         * order and may be null.
         */
        fun resolveProductType(viewModel: BankAppsViewModel): PaymentProductType? =
            when (viewModel.purchaseStateSource.repository.targetCache.value) {
                is PurchaseTarget.ApplicationTarget -> PaymentProductType.APPLICATION
                is PurchaseTarget.ProductTarget,
                is PurchaseTarget.UpdateSubscriptionTarget -> {
                    val type = viewModel.orderSource.repository.cache.value?.productType
                    type?.let(PaymentProductTypeMapper::map)
                }

                null -> null
            }
    }
}
