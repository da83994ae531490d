package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

/**
 * The purchase screen's model (kept in [PurchaseFragment]'s store): makes the purchase on the
 * server, loads it with its payment methods, and hands them on as the screen's content.
 */
internal class PurchaseCreationViewModel : ViewModel() {

    /**
     * PayComponent.getInstance() is shared, so the repositories read here are the ones other
     * screens write.
     */
    val stateHolder: PayComponent = PayComponent.getInstance()
    val crashReporter: CrashReporter get() = stateHolder.crashReporter.value
    val analyticsDependencies = stateHolder.paySheetAnalytics.value
        .let { AnalyticsDependencies2(it.paramsProvider, it.eventSender) }

    /**
     * Content starts as Loading. contentSink lets others write it, and contentState is the
     * read-only view the screen watches.
     */
    private val content = MutableStateSubject<PaymentSheetContent>(PaymentSheetContent.Loading)
    val contentSink: MutableStateSubject<PaymentSheetContent> get() = content
    val contentState: Subject<PaymentSheetContent> = content.asSubject()

    private var disposable: Disposable? = null

    /** Takes the payment method chosen on the purchase screen. */
    val presenter by lazy {
        PurchaseFlowPresenter(
            purchaseWithNewCardUseCase = stateHolder.paymentFlow.value,
            purchaseWithMobilePhoneUseCase = stateHolder.purchaseWithMobilePhoneUseCase.value,
            updateApplicationPurchaseTypeUseCase = stateHolder.applicationPurchaseUpdater,
            updateProductPurchaseTypeUseCase = stateHolder.updateProductPurchaseTypeUseCase,
            setPaymentTypeUseCase = stateHolder.setPaymentTypeUseCase,
            getProductPurchaseUseCase = stateHolder.getProductPurchaseUseCase.value,
            router = stateHolder.browserLinks.value,
            analytics = stateHolder.paySheetAnalytics.value,
            logger = crashReporter,
        )
    }

    /** A loaded purchase with its payment methods; [flag]: it was just made (its event goes out). */
    data class ContentStateProductData(
        val purchase: ProductPurchase,
        val extras: PaymentExtras,
        val flag: Boolean,
    )

    /** Makes the purchase of the subscription the update is for. */
    fun createPurchase() {
        /**
         * Only an UpdateSubscription target can be bought here. Any other target, or none, ends
         * the flow with RuStorePayInvalidActivePurchase.
         */
        val target = stateHolder.activePurchaseRepository.value.getActivePurchaseTarget() as? PurchaseTarget.UpdateSubscription
            ?: return reportError(RuStorePaymentException.RuStorePayInvalidActivePurchase())
        /**
         * created = true, so the Created event goes out once this purchase is shown.
         */
        load(stateHolder.purchaseRepository.value.createProductPurchase(target.productId, PurchaseType.Subscription), created = true)
    }

    /** Loads the purchase made before anew (its consent was asked meanwhile). */
    fun reloadPurchase() {
        // If no purchase is stored, this returns silently and nothing is published.
        val purchaseId = stateHolder.purchaseRepository.value.productPurchaseHolder.productPurchase?.purchaseId ?: return
        // The known id goes through the same load path. created = false keeps a second Created
        // event from going out for the same purchase.
        load(Single.from { purchaseId }, created = false)
    }

    private fun load(purchaseId: Single<PurchaseId>, created: Boolean) {
        val repository = stateHolder.purchaseRepository.value
        // An earlier load is dropped first, so only the newest result reaches the screen.
        disposable?.dispose()
        disposable = purchaseId
            .flatMap(repository::loadProductPurchase)
            .flatMap { loaded ->
                stateHolder.purchaseRepository2.value.loadPaymentExtras(loaded.purchaseId).map { ContentStateProductData(loaded, it, created) }
            }
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(onSuccess = SuccessPurchaseProceedReference(this), onError = ProductPurchaseErrorHandler(this))
    }

    /** The purchase goes on to its payment: its content is shown ([successPurchaseEvent]: its made event goes out first). */
    fun proceedPurchase(extras: PaymentExtras, purchase: ProductPurchase, successPurchaseEvent: Boolean) {
        if (successPurchaseEvent) {
            // The Created event is emitted before the content handler runs, so listeners see it
            // before the screen changes.
            stateHolder.purchaseEventHub.value.dataSource.events.emit(PurchaseEvent.Created(purchase.purchaseId, purchase.invoiceId))
        }
        SuccessProductPurchaseHandler(this).invoke(extras to purchase)
    }

    fun reportError(error: Throwable) = handleProductPurchaseError(error)

    /** Ends the purchase with [error], the purchase (if one was loaded) named in the result. */
    fun handleProductPurchaseError(error: Throwable) {
        // This can be null, or the purchase of an earlier load. The failure then carries null type
        // and ids.
        val current = stateHolder.purchaseRepository.value.productPurchaseHolder.productPurchase
        stateHolder.navigator.publishResult(
            PurchaseResult2.PurchaseFlowResult.Failure(current?.purchaseType, current?.purchaseId, current?.invoiceId, error),
            isUserInteraction = false,
        )
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
