/*
 * Records the user's answer to a payment-service consent prompt and exposes the outcome as
 * observable state. On creation it sends a PaySheetPaymentPSPConsentShowed analytics event built
 * from general parameters, the product type, the invoice id and the purchase id. requestConsent
 * sets the state to Done, sends the consent update on the io dispatcher, then reloads the
 * purchase. On the main dispatcher it either pops the back stack or sends an error event and sets
 * Error. onCleared disposes the pending subscription.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.model.PurchaseId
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

internal class ConsentViewModel(
    val consentStatus: ConsentStatus,
    val purchaseId: PurchaseId,
) : ViewModel() {

    /**
     * Every collaborator comes from the shared PayComponent, and each `.value` is read once, while
     * the view model is being built.
     */
    private val serviceLocator: PayComponent = PayComponent.getInstance()

    private val consentInteractor: PspConsentRepository = serviceLocator.pspConsentRepository.value
    private val purchaseRepository: PurchaseRepository = serviceLocator.purchaseRepository.value
    val purchaseStore: GetProductPurchaseUseCase =
        serviceLocator.getProductPurchaseUseCase.value
    val fragmentNavigator: NavigatorHolder6 = serviceLocator.navigatorHolder6.value
    val analytics: ConsentResultAnalytics = serviceLocator.consentResultAnalytics.value

    /**
     * The state starts as Initial. requestConsent moves it to Done, and a failure later moves it
     * to Error; this class never resets it to Initial.
     */
    private val consentState = MutableStateSubject<PaymentState3>(PaymentState3.Initial)
    /**
     * Exposed as a read-only Subject, so only this class writes the state.
     */
    val consentStateFlow: Subject<PaymentState3> = consentState.asSubject()

    /**
     * Only the subscription from the latest requestConsent call is kept here, and only that one is
     * disposed in onCleared.
     */
    private var disposable: Disposable? = null

    init {
        val paymentTypeString = resolvePaymentType()?.value

        val invoiceId = purchaseStore.execute()?.invoiceId

        // Optional keys are left out when the stored purchase or its fields are missing. For
        // example, with no stored purchase the map holds the general parameters plus purchaseId.
        // Because later puts win, these keys override any general parameter that has the same
        // name.
        val paramsAtStart: Map<String, String> = buildMap {
            putAll(analytics.generalAnalyticsParametersFactory.create())
            paymentTypeString?.let { put("rustore_payment", it) }
            invoiceId?.value?.let { put("invoiceId", it) }
            put("purchaseId", purchaseId.value)
        }
        analytics.analyticsSender.send("PaySheetPaymentPSPConsentShowed", paramsAtStart)
    }

    /**
     * Returns null when purchaseStore has no purchase. Otherwise the product type is translated by
     * AnalyticsMapper.
     */
    fun resolvePaymentType(): AnalyticsProductType? {
        val productType = purchaseStore.execute()?.productType ?: return null

        return AnalyticsMapper.mapProductType(productType)
    }

    fun requestConsent(status: ConsentStatus) {
        // Done is set before the status is checked, so a status that throws below still leaves the
        // state at Done.
        consentState.value = PaymentState3.Done
        // Only GRANTED and DENIED are accepted. The other six statuses throw
        // IllegalArgumentException straight to the caller, before any request starts.
        val hasConsent = when (status) {
            ConsentStatus.GRANTED -> true
            ConsentStatus.DENIED -> false
            ConsentStatus.PENDING,
            ConsentStatus.ERROR,
            ConsentStatus.CANCEL,
            ConsentStatus.NOT_REQUESTED,
            ConsentStatus.NOT_REQUIRED,
            ConsentStatus.NONE -> throw IllegalArgumentException("Unsupported PSP consent status for agreement: $status")
        }

        // A failure of either the update or the reload goes to onError. A success pops the back
        // stack, or does nothing when the navigator has no fragmentManager.
        disposable = consentInteractor.updateConsent(hasConsent)
            .subscribeOn(Dispatchers.io)
            .flatMap {
                // The update's result is not used; its success only starts the purchase reload.
                purchaseRepository.loadProductPurchase(purchaseId)
            }
            .observeOn(Dispatchers.main)
            .subscribe(onError = { throwable ->
                val paymentTypeString = resolvePaymentType()?.value
                val invoiceId = purchaseStore.execute()?.invoiceId
                var errorCode: String? = null
                val errorMsg = throwable.message ?: ""
                val errorType = AnalyticsMapper.mapError(throwable)
                if (throwable is RuStorePaymentException.RuStorePaymentNetworkException)
                    errorCode = throwable.code

                val params: Map<String, String> = buildMap {
                    // The error event carries consent_result "agree" for GRANTED and "not_now" for
                    // DENIED, which is the only other status that can reach here.
                    putAll(analytics.generalAnalyticsParametersFactory.create())
                    put(
                        "consent_result",
                        if (status == ConsentStatus.GRANTED) "agree" else "not_now"
                    )
                    // A throwable with no message is sent as an empty string, and error_code
                    // appears only for network exceptions.
                    put("error_message", errorMsg)
                    put("error_type", errorType)
                    errorCode?.let { put("error_code", it) }
                    paymentTypeString?.let { put("rustore_payment", it) }
                    invoiceId?.value?.let { put("invoiceId", it) }
                    put("purchaseId", purchaseId.value)
                }
                analytics.analyticsSender.send("PaySheetPaymentPSPCardsAddError", params)
                consentState.value = PaymentState3.Error(status)
            }, onSuccess = {
                fragmentNavigator.navigator.fragmentManager?.popBackStack()
            })
    }

    override fun onCleared() {
        // Disposing stops callbacks from touching state or navigation after the view model is
        // cleared.
        disposable?.dispose()
        super.onCleared()
    }
}
