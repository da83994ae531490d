package ru.rustore.sdk.pay.internal

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** Where the purchase screens go: the sheet's [navigator], and payment pages ([browser], or an app's own [launcher]). */
internal class BrowserLinks(val navigator: Navigator) {
    val browser = LinkOpener(navigator)
    val launcher = LinkOpener(navigator)
}

/** Opens a payment page (an app that handles its link, else the browser). */
internal class LinkOpener(private val navigator: Navigator) {
    /**
     * Hands the URL's raw string to the navigator; a Url carries no other state here.
     */
    fun open(url: Url) = navigator.openUrl(url.value)
}

/** Shows [fragment] over the sheet's current screen, which going back returns to. */
internal class OpenFragmentCallback(
    private val navigator: Navigator,
    private val fragment: Fragment,
) : (FragmentTransaction) -> Unit {
    override fun invoke(transaction: FragmentTransaction) {
        navigator.prepareTransaction(transaction)
        // add (not replace) leaves the current screen's fragment in the container under this one.
        // addToBackStack(null) lets Back pop just this transaction and show that screen again.
        transaction.add(R.id.sdk_pay_pay_container, fragment).addToBackStack(null)
    }
}

/** A payment method row of the purchase screen. */
internal data class PaymentMethodItem(
    val method: PaymentMethod,
    val isSelected: Boolean,
    val hasExpandedDescription: Boolean,
)

/** A payment method as the server names it, for analytics. */
internal object PaymentMethodFormatter {
    /**
     * The when has no else, so a new PaymentMethod subtype will not compile until it gets a name
     * here. UnsupportedMethod passes on the name the server sent.
     */
    fun format(method: PaymentMethod): String = when (method) {
        PaymentMethod.NewCard -> "CARD"
        is PaymentMethod.SavedCard -> "CARD_BINDING"
        PaymentMethod.OtherMethod -> "MOBILE"
        PaymentMethod.Loan -> "SBER_PAY"
        PaymentMethod.Sbp -> "SBP"
        is PaymentMethod.SbpBinding -> "SBP_BINDING"
        PaymentMethod.Erip -> "ERIP"
        PaymentMethod.SbpQr -> "SBP_QR"
        PaymentMethod.Installment -> "INSTALLMENT"
        PaymentMethod.Cash -> "CASH"
        is PaymentMethod.UnsupportedMethod -> method.methodName
    }
}

/** The bank named by a saved SBP binding. */
internal object SbpBindingNameFormatter {
    /**
     * Gives "" for any other method, and for a binding whose name is null.
     */
    fun format(method: PaymentMethod): String = (method as? PaymentMethod.SbpBinding)?.bindingName?.value.orEmpty()
}

/** Puts a pay sheet event's product type and (when known) invoice id under their keys. */
internal fun addParams(
    params: MutableMap<String, String>,
    productTypeKey: String,
    productType: String,
    invoiceId: InvoiceId?,
    invoiceIdKey: String,
) {
    // An existing value under productTypeKey is overwritten.
    params[productTypeKey] = productType
    // A null invoiceId leaves invoiceIdKey absent rather than empty.
    invoiceId?.let { params[invoiceIdKey] = it.value }
}

/** The id of a purchase the server made. */
internal data class PurchaseIdResponse(val purchaseId: String)

/** Runs as a payment's request starts (the screen shows it is under way). */
internal typealias StartCallback = () -> Unit

/** Takes a request's subscription, to end it with its owner. */
internal typealias DisposableConsumer = (Disposable) -> Unit

/** Warnings of the purchase flow, to the device log. */
internal object ApplicationLogger {
    fun w(throwable: Throwable, message: String) {
        // Uses the same tag as SdkInfoReporter, so filtering by "RuStorePay" shows both.
        Log.w("RuStorePay", message, throwable)
    }
}

/** The payment method chosen on the purchase screen. */
internal fun PaySheetAnalytics.trackPaymentMethod(
    productType: AnalyticsProductType,
    invoiceId: InvoiceId,
    purchaseId: PurchaseId,
    paymentMethodType: PaymentMethod,
    couponType: CouponType,
) = eventSender.send(
    "PaySheetPaymentMethodSelected",
    buildMap {
        // The general parameters go in first, so any event key of the same name put after them
        // wins.
        putAll(paramsProvider.create())
        addParams(this, "rustore_payment", productType.value, invoiceId, "invoiceId")
        put("purchaseId", purchaseId.value)
        put("paymentMethod", PaymentMethodFormatter.format(paymentMethodType))
        put("couponType", couponType.name)
    },
)

/** A card payment started on the server ([purchaseId] the payment's purchase, [sourcePurchaseId] the one chosen). */
internal fun PaySheetAnalytics.sendPurchaseSuccess(
    purchaseId: PurchaseId,
    productType: AnalyticsProductType,
    invoiceId: InvoiceId,
    sourcePurchaseId: PurchaseId,
) = eventSender.send(
    "PaySheetPaymentStarted",
    buildMap {
        putAll(paramsProvider.create())
        addParams(this, "rustore_payment", productType.value, invoiceId, "invoiceId")
        // The naming is crossed: "purchaseId" holds the chosen purchase, and "paymentPurchaseId"
        // holds the payment's.
        put("purchaseId", sourcePurchaseId.value)
        put("paymentPurchaseId", purchaseId.value)
    },
)

/** A mobile phone account payment started on the server ([orderId] the payment's purchase). */
internal fun PaySheetAnalytics.logPurchaseSuccess(
    orderId: PurchaseId,
    method: AnalyticsProductType,
    invoiceId: InvoiceId?,
    purchaseId: PurchaseId?,
) = eventSender.send(
    "PaySheetPaymentStarted",
    buildMap {
        putAll(paramsProvider.create())
        addParams(this, "rustore_payment", method.value, invoiceId, "invoiceId")
        // A null purchaseId leaves the key out; the event still goes.
        purchaseId?.let { put("purchaseId", it.value) }
        put("paymentPurchaseId", orderId.value)
    },
)

/** Rejects on the server the unpaid purchase the user cancelled; the server must answer for that purchase. */
internal class CancellationHandler(
    private val sessionInteractor: PaymentSessionInteractor,
    private val purchaseRepository: PurchaseRepository,
    val crashReporter: CrashReporter,
) {
    // Steps run in order: parse the answer, wrap its id, then PurchaseCancellationCheck compares
    // it with the purchaseId asked for.
    fun cancel(purchaseId: PurchaseId): Single<Unit> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, PurchaseRejectionRequest(purchaseId).invoke())
            .map(PurchaseIdResponseMapper(purchaseRepository))
            .map { PurchaseId(it.purchaseId) }
            .map(PurchaseCancellationCheck(purchaseId, this))
}
