/*
 * Backs the bank apps screen of a payment: the state starts as Loading and is replaced by two
 * observers once the bank apps use case, subscribed at construction, delivers on the main
 * dispatcher. The active purchase target decides where data comes from. Application targets read
 * the application purchase, while product and subscription-update targets read the product
 * purchase. Errors are turned into a failure result and published through the navigator.
 * Subscriptions are collected in one list and disposed when the view model is cleared.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

internal class BankAppsViewModel(
    serviceLocator: PayServiceLocator,
    private val purchaseId: PurchaseId,
) : ViewModel() {

    /**
     * Takes the service locator from PayComponentHolder so the screen only has to supply the
     * purchase id.
     */
    constructor(purchaseId: PurchaseId) : this(PayComponentHolder.getPayComponent(), purchaseId)

    private val purchaseStateSource: PurchaseRepositoryHolder = serviceLocator.purchaseRepositoryHolder
    private val purchaseResultSource: GetApplicationPurchaseUseCase = serviceLocator.getApplicationPurchaseUseCase
    private val orderSource: GetProductPurchaseUseCase = serviceLocator.getProductPurchaseUseCase.value
    private val serviceHandler: RepositoryHolder2 = serviceLocator.repositoryHolder2
    private val paymentNavigator: SbpPaymentFlow = serviceLocator.sbpPaymentFlow
    private val sessionSource: ApplicationPurchaseUpdater = serviceLocator.applicationPurchaseUpdater
    private val billingSource: UpdateProductPurchaseTypeUseCase = serviceLocator.updateProductPurchaseTypeUseCase
    private val resultSender: NavigatorHolder4 = serviceLocator.navigatorHolder4
    private val deliverySource: SetPaymentTypeUseCase = serviceLocator.setPaymentTypeUseCase
    private val statusSource: PaymentStatusSource = serviceLocator.paymentStatusSource
    private val crashReporter: CrashReporter = serviceLocator.crashReporter.value

    /**
     * Holds Loading until one of the bank apps observers sets a new value; callers read it through
     * the read-only state below.
     */
    internal val stateSubject: MutableStateSubject<BankAppsState> = MutableStateSubject(BankAppsState.Loading)

    val state: Subject<BankAppsState> = stateSubject.asSubject()

    private val disposables = mutableListOf<Disposable>()

    init {
        val getBankAppsUseCase: GetBankAppsUseCase = serviceLocator.getBankAppsUseCase
        // Kept so onCleared can dispose it; observeOn puts the observers on the main thread.
        disposables += getBankAppsUseCase.invoke()
            .observeOn(Dispatchers.main)
            .subscribe(
                BankAppsSuccessObserver(this),
                BankAppsErrorObserver(this),
            )
    }

    /**
     * Returns null when no purchase target is active or the matching use case returns no purchase.
     */
    fun getInvoiceId(): InvoiceId? = when (purchaseStateSource.repository.getActivePurchaseTarget()) {
        is PurchaseTarget.Application -> purchaseResultSource.execute()?.invoiceId
        is PurchaseTarget.Product,
        is PurchaseTarget.UpdateSubscription -> orderSource.execute()?.invoiceId
        null -> null
    }

    /** Opens the payment at [paymentUrl] in [bankApp]; a bank app that isn't there ends the purchase. */
    fun payInBankApp(bankApp: BankApp, paymentUrl: Url) {
        runCatching { paymentNavigator.payInBankApp(bankApp, paymentUrl, purchaseId) }
            .onFailure(ErrorHandlerReference(this))
    }

    /**
     * Every branch publishes a failure result with true as the second argument. Application
     * targets get a flow failure, and every other branch gets a status failure built by
     * reportFailure.
     */
    fun handleError(throwable: Throwable) {
        when (purchaseStateSource.repository.getActivePurchaseTarget()) {
            is PurchaseTarget.Application -> {
                // If there is no application purchase, a failure is still published, with null ids
                // and type and only the cause set.
                val purchaseFlowFailure = purchaseResultSource.execute()?.let {
                    PurchaseResult2.PurchaseFlowResult.Failure(
                        purchaseId = it.purchaseId,
                        invoiceId = it.invoiceId,
                        purchaseType = it.purchaseType,
                        cause = throwable,
                    )
                } ?: PurchaseResult2.PurchaseFlowResult.Failure(
                    purchaseId = null,
                    invoiceId = null,
                    purchaseType = null,
                    cause = throwable,
                )
                resultSender.navigator.publishResult(purchaseFlowFailure, true)
            }

            is PurchaseTarget.Product -> reportFailure(throwable)
            is PurchaseTarget.UpdateSubscription -> reportFailure(throwable)

            // With no active target the incoming throwable is not passed on: a
            // RuStorePayInvalidActivePurchase is reported to the crash tracer and becomes the
            // cause of the published failure.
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
     * The receiver of with may be null, so every field is read null-safely. With no product
     * purchase the failure carries only the cause.
     */
    private fun reportFailure(e: Throwable) = with(orderSource.execute()) {
        val purchaseFlowFailure = PurchaseResult2.PurchaseStatusResult.Failure(
            orderId = this?.orderId,
            purchaseId = this?.purchaseId,
            productId = this?.productId,
            invoiceId = this?.invoiceId,
            quantity = this?.purchaseInfo?.quantity,
            purchaseType = this?.purchaseType,
            sandbox = this?.sandbox,
            productType = this?.productType,
            cause = e,
        )
        resultSender.navigator.publishResult(purchaseFlowFailure, true)
    }

    /**
     * Disposes the bank apps subscription so its observers stop touching this view model after it
     * is cleared.
     */
    override fun onCleared() {
        disposables.forEach(Disposable::dispose)
        super.onCleared()
    }

    companion object {

        /**
         * Takes the view model as an argument and reads its private sources. It returns null when
         * no target is active, or when the product purchase or its product type is missing.
         */
        fun resolveProductType(viewModel: BankAppsViewModel): AnalyticsProductType? =
            when (viewModel.purchaseStateSource.repository.getActivePurchaseTarget()) {
                is PurchaseTarget.Application -> AnalyticsProductType.APPLICATION
                is PurchaseTarget.Product,
                is PurchaseTarget.UpdateSubscription -> {
                    val type = viewModel.orderSource.execute()?.productType
                    type?.let(AnalyticsMapper::mapProductType)
                }

                null -> null
            }
    }
}
