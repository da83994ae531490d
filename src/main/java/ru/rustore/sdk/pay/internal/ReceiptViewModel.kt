/*
 * Drives the screen shown after a receipt is sent. On creation it pulls its dependencies from the
 * PayComponent resolver, publishes an initial state holding the email and the white-label value,
 * and sends one analytics event about the current purchase. It then waits on a delayed empty
 * Single and hands this view model to ReceiptSuccessLambda on the main dispatcher. Clearing the
 * view model disposes that pending subscription.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.delay
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.Subject
import ru.rustore.sdk.reactive.subject.asSubject

internal class ReceiptViewModel(email: String) : ViewModel() {

    val interactor: ReceiptInteractor
    val receiptDisposable: Disposable?

    val state: Subject<SuccessReceiptSendingState>

    init {
        val serviceLocator = PayComponent.resolver.getInstance()
        val productPurchaseUseCase = serviceLocator.getProductPurchaseUseCase.value
        interactor = serviceLocator.receiptInteractor.value
        val dependencies = serviceLocator.analyticsDependencies.value
        val productProvider = serviceLocator.purchaseRepository.value

        // The state is created once here and exposed only through asSubject, so callers observe it
        // rather than being handed the mutable subject.
        state = MutableStateSubject<SuccessReceiptSendingState>(
            SuccessReceiptSendingState(
                email,
                productProvider.productPurchaseHolder.whiteLabel
            )
        ).asSubject()

        val purchase = productPurchaseUseCase.execute()
        val productType = purchase?.productType?.let {
            AnalyticsMapper.mapProductType(it)
        }

        val invoiceId = purchase?.invoiceId
        val purchaseId = purchase?.purchaseId

        // Each purchase key is added only when its value is non-null, so with no current purchase
        // the general parameters are sent unchanged.
        val params = dependencies.generalAnalyticsParametersFactory.create().toMutableMap().apply {
            productType?.let {
                set("rustore_payment", it.value)
            }

            invoiceId?.value?.let {
                set("invoiceId", it)
            }

            purchaseId?.value?.let {
                set("purchaseId", it)
            }
        }
        dependencies.analyticsSender.send("PaySheetGetReceiptSended", params)

        // The Single carries no data and acts only as a timer: the delay runs on the io dispatcher
        // and the result is delivered on main.
        val observable = Single.from<Unit> {
        }.delay(3000)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)

        receiptDisposable = observable.subscribe(onSuccess = ReceiptSuccessLambda(this))
    }

    override fun onCleared() {
        // Disposing stops ReceiptSuccessLambda from running on a cleared view model if the delay
        // has not yet finished.
        receiptDisposable?.dispose()
        super.onCleared()
    }
}
