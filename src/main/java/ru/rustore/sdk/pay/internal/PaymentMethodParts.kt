package ru.rustore.sdk.pay.internal

import org.json.JSONObject
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** A saved card or SBP binding, as the server describes it in the payment methods. */
data class BindingInfo internal constructor(
    val bindingId: String,
    val bankIcon: String,
    val cardMask: String?,
    val paymentSystemIcon: String,
    val paymentSystem: String?,
    val bindingName: String?,
)

/** Reads one entry of `availablePaymentMethods` (or the `selectedPaymentMethod`). */
internal object PaymentMethodMapper2 {
    /**
     * paymentMethod is required: getString throws a JSONException when it is absent. bindingInfo
     * is optional.
     */
    fun map(json: JSONObject): PaymentMethodDto = PaymentMethodDto(
        paymentMethod = json.getString("paymentMethod"),
        bindingInfo = json.optJSONObject("bindingInfo")?.let {
            // bindingId is required. Absent optional texts read as "": cardMask, paymentSystem and
            // bindingName turn that into null, while both icons stay "".
            BindingInfo(
                bindingId = it.getString("bindingId"),
                bankIcon = it.optString("bankIcon"),
                cardMask = it.optString("cardMask").takeIf(String::isNotEmpty),
                paymentSystemIcon = it.optString("paymentSystemIcon"),
                paymentSystem = it.optString("paymentSystem").takeIf(String::isNotEmpty),
                bindingName = it.optString("bindingName").takeIf(String::isNotEmpty),
            )
        },
    )
}

/** The id of a saved card or SBP binding; printed masked, as it is a payment credential. */
internal data class BindingId(val value: String) {
    /**
     * Masked so that logs and crash reports don't print the id. Equality still compares the value.
     */
    override fun toString(): String = "BindingId(***)"
}

/** A card number as the server masks it (e.g. `**** 1234`). */
internal data class CardMaskedNumber(val value: String) {
    /**
     * Masked in the same way as [BindingId].
     */
    override fun toString(): String = "CardMaskedNumber(***)"
}

internal data class CardPaymentSystem(val value: String) {
    /**
     * Masked in the same way as [BindingId].
     */
    override fun toString(): String = "CardPaymentSystem(***)"
}

internal data class BindingName(val value: String)

/** What a payment method row does when tapped. */
internal typealias MethodClickListener = (PaymentMethod) -> Unit

/** Starts the payment with a new card (the new card row). */
internal fun interface PurchaseFlow {
    fun purchaseWithNewCard()
}

/** Reads the server's `purchaseType`. */
internal class PurchaseTypeMapper(private val productPurchaseType: PurchaseType) {
    /**
     * Only an exact, case-sensitive "SUBSCRIPTION" is a subscription. Any other value takes the
     * product's own purchase type.
     */
    fun map(value: String): PurchaseType = if (value == "SUBSCRIPTION") PurchaseType.Subscription else productPurchaseType

    fun toPurchaseType(value: String): PurchaseType = map(value)

    operator fun invoke(value: String): PurchaseType = map(value)
}

/** A SberPay payment: its page opens the SberPay app. */
internal data class SberPayPayment(
    val paymentUrl: Url,
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
)

/** A payment from the mobile phone account: the page that confirms it ([redirectUrl]). */
internal data class PurchaseWithMobilePhone(
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
    val redirectUrl: Url,
)

/** Pays with a saved card (a card binding): the server charges it, with a page only if the bank asks for one. */
internal class SavedCardPaymentRepository(
    private val paymentRepository: PaymentRepository,
    private val paymentDtoMapper: PaymentDtoMapper,
    val crashReporter: CrashReporter,
) {
    /**
     * A payment of method "CARD_BINDING" carries the binding as "bindingId". The answer is then
     * mapped and checked against [purchaseId].
     */
    fun payWithSavedCard(purchaseId: PurchaseId, bindingId: String, successUrl: Url, failureUrl: Url, sdkTheme: ru.rustore.sdk.pay.model.SdkTheme): Single<SavedCard> =
        paymentRepository.createPaymentDto(purchaseId, "CARD_BINDING", successUrl, failureUrl, sdkTheme, mapOf("bindingId" to bindingId))
            .map(SavedCardMapperFunction(paymentDtoMapper))
            .map(SavedCardPurchaseValidator(purchaseId, this))
}
