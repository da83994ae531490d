package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** What the purchase details screens (ERIP) show: the purchase, once it is known. */
internal sealed interface PurchaseScreenState {
    /**
     * Shown until the purchase is known.
     */
    object Loading : PurchaseScreenState

    data class Application(val purchase: ApplicationPurchase) : PurchaseScreenState

    /** [user] is the signed-in user, if any; [hidden] hides the store's logo (a white-label purchase). */
    data class Product(
        val purchase: ProductPurchase,
        val isSandbox: Boolean,
        val isProductionTestsEnable: Boolean,
        val user: UserInfo?,
        val hidden: Boolean,
    ) : PurchaseScreenState
}

/**
 * modelClass is ignored; every request gets a PurchaseDetailsViewModel for this purchase.
 */
internal class PurchaseDetailsViewModelFactory(private val purchaseId: PurchaseId) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PurchaseDetailsViewModel(purchaseId) as T
}

/** What a payment started from a purchase details screen needs. */
internal class PurchaseDependencies(
    val activePurchaseStateRepository: ActivePurchaseStateRepository,
    val eventHub: PurchaseEventRepository,
    val paymentRepository: EripPaymentRepository,
    val crashReporter: CrashReporter,
)

/** Starts ERIP payments: the server gives the page where the user pays. */
internal class EripPaymentRepository(
    private val paymentRepository: PaymentRepository,
    private val purchaseRepository: PurchaseRepository,
    private val sdkThemeRepository: SdkThemeRepository,
) {
    /**
     * The payment is created on the server before the purchase type is looked up. The held product
     * purchase is checked first, then the application purchase, each only with this id; with
     * neither, the Single fails with RuStorePayInvalidActivePurchase.
     */
    fun getEripPaymentUrl(purchaseId: PurchaseId): Single<Erip> =
        paymentRepository.createPayment(
            purchaseId = purchaseId,
            paymentMethod = "ERIP",
            successUrl = SuccessUrlRepository().get(),
            failureUrl = FailureUrlRepository().get(),
            sdkTheme = sdkThemeRepository.getTheme(),
        ).map { payment ->
            val purchaseType = purchaseRepository.productPurchaseHolder.productPurchase?.takeIf { it.purchaseId == purchaseId }?.purchaseType
                ?: purchaseRepository.applicationPurchaseHolder.applicationPurchase?.takeIf { it.purchaseId == purchaseId }?.purchaseType
                ?: throw RuStorePaymentException.RuStorePayInvalidActivePurchase("No purchase ${purchaseId.value} for ERIP")
            Erip(payment.redirectUrl, payment.purchaseId, payment.invoiceId, purchaseType)
        }
}

/** The payment method kind chosen last. */
internal class PaymentTypeDataSource {
    /**
     * Writes are seen across threads without a lock, but a read followed by a write is not atomic.
     */
    @Volatile
    var paymentType: PaymentState = PaymentState.Initial
}

internal class PaymentTypeRepository(val dataSource: PaymentTypeDataSource)
