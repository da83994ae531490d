package ru.rustore.sdk.pay.internal

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import org.json.JSONObject
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribeOn

/** The pay sheet's screen for a payment through a saved SBP binding: it waits for the binding's answer. */
internal class SbpBindingFragment : Fragment(R.layout.sdk_pay_sbp_binding_fragment) {

    private val viewModel: SbpBindingViewModel by viewModels {
        // The `!!` and the cast throw if newInstance was bypassed and an argument is missing.
        @Suppress("DEPRECATION")
        BindingViewModelFactory(requireArguments().getString(BINDING_ID)!!, requireArguments().getSerializable(PURCHASE_ID) as PurchaseId)
    }

    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("DEPRECATION")
        retainInstance = true
        // When the view is made again (e.g. on rotation), the payment is already under way and
        // must not be created twice.
        if (disposable != null) return
        // The payment is asked of the binding first; made then, the view model asks for its status at once.
        val component = PayComponent.getInstance()
        @Suppress("DEPRECATION")
        val purchaseId = requireArguments().getSerializable(PURCHASE_ID) as PurchaseId
        // The payment is created with method "SBP_BINDING" and the chosen binding in
        // extra["bindingId"].
        disposable = component.paymentRepository.value
            .createPaymentDto(
                purchaseId, "SBP_BINDING", SuccessUrlRepository().get(), FailureUrlRepository().get(),
                component.sdkThemeRepository.value.getTheme(), extra = mapOf("bindingId" to requireArguments().getString(BINDING_ID)!!),
            )
            .map(SbpBindingMapperReference(component.paymentDtoMapper.value))
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = { viewModel },
                onError = { error ->
                    val purchase = component.purchaseRepository.value.productPurchaseHolder.productPurchase
                    component.navigator.publishResult(
                        PurchaseResult2.PurchaseFlowResult.Failure(purchase?.purchaseType, purchaseId, purchase?.invoiceId, error),
                        isUserInteraction = false,
                    )
                },
            )
    }

    override fun onDestroy() {
        // Disposed in onDestroy, not onDestroyView: the retained fragment outlives its view across
        // configuration changes.
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val BINDING_ID = "bindingId"
        private const val PURCHASE_ID = "purchaseId"

        fun newInstance(bindingId: String, purchaseId: PurchaseId) = SbpBindingFragment().apply {
            arguments = bundleOf(BINDING_ID to bindingId, PURCHASE_ID to purchaseId)
        }
    }
}

/** The purchase the SBP binding screen pays, once found. */
internal sealed interface PurchaseState {
    /**
     * The state before the purchase has been found.
     */
    object Initial : PurchaseState

    data class Application(val purchase: ApplicationPurchase) : PurchaseState

    data class Product(
        val productPurchase: ProductPurchase,
        val needButBonuses: Boolean,
        val sbolSubscriptionBindingSupported: Boolean,
    ) : PurchaseState
}

/** The answer about a payment through a binding. */
internal sealed interface BindingStatus

internal object StatusSuccess : BindingStatus

internal data class StatusFailure(val error: Throwable) : BindingStatus

/** The binding took the payment of [purchaseId]; the purchase's own status follows. */
internal data class PurchaseStatusResultSuccess(val purchaseId: PurchaseId)

/** What the SBP binding screen needs: the payment state, its events, and the binding's status on the server. */
internal class SbpBindingDependencies(
    private val activePurchaseStateRepository: ActivePurchaseStateRepository,
    private val purchaseEventRepository: PurchaseEventRepository,
    private val sessionInteractor: PaymentSessionInteractor,
) {
    fun updateState(state: PaymentStates) = activePurchaseStateRepository.update(state)

    fun publish(event: PurchaseEvent) = purchaseEventRepository.update(event)

    /** `GET api/v1/invoices/{invoiceId}/status?productType=&purchaseId=`: `{"status": "SUCCESS" | other}`. */
    fun getStatus(invoiceId: String, productType: String, purchaseId: PurchaseId): Single<BindingStatus> =
        sessionInteractor.request(
            FallbackHostProvider.PRODUCTION_BASE_URL,
            HttpRequest.Get("api/v1/invoices/$invoiceId/status?productType=$productType&purchaseId=${purchaseId.value}", emptyMap()),
        ).map { response ->
            val status = JSONObject(response.body).getJSONObject("body").getString("status")
            // Only the exact string "SUCCESS" counts. Any other status is a value, not an error of
            // the Single: "PENDING" gives StatusFailure with "SBP binding payment PENDING".
            if (status == "SUCCESS") {
                StatusSuccess
            } else {
                StatusFailure(RuStorePaymentException.RuStorePaymentCommonException("SBP binding payment $status"))
            }
        }.subscribeOn(Dispatchers.io)
}

/** Where the SBP binding screen's outcome goes: on to the purchase's status, or the end of the sheet. */
internal class SbpResultSink(private val navigator: Navigator) {
    /**
     * A successful binding payment goes on to the purchase's payment screen.
     */
    fun onPurchaseStatusResult(result: PurchaseStatusResultSuccess) = navigator.openPayment(result.purchaseId)

    /**
     * isUserInteraction = false marks the result as the flow's own, not the user's.
     */
    fun onPurchaseFlowResult(result: PurchaseResult2) = navigator.publishResult(result, isUserInteraction = false)
}

/** Whether the user pays with bonuses (the pay sheet's bonus switch). */
internal class BonusesStateHolder {
    /**
     * Volatile makes a write from one thread visible to readers on others. Each access is a single
     * read or write, with no read-modify-write.
     */
    @Volatile
    var bonusesEnabled: Boolean = false

    fun getIsBonusesEnabled(): Boolean = bonusesEnabled
}

/** What the product allows: binding a Sber Online subscription. */
internal class ProductInfoHolder {
    /**
     * Volatile for the same reason as bonusesEnabled.
     */
    @Volatile
    var sbolSubscriptionBindingSupported: Boolean = false

    fun isSbolSubscriptionBindingSupported(): Boolean = sbolSubscriptionBindingSupported
}
