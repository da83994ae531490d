package ru.rustore.sdk.pay.internal

import android.util.Log
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.InvoiceId

/** Sends the pay sheet's analytics events; they go to the device log. */
internal class AnalyticsSender {
    fun send(eventName: String, params: Map<String, String>) {
        // Events only reach the device log. The parameters are printed with the map's toString.
        Log.i("RuStorePay", "event $eventName $params")
    }
}

/** The parameters every pay sheet event carries. */
internal class GeneralAnalyticsParametersFactory(private val consoleApplicationId: ConsoleApplicationId) {
    /**
     * Every event's map starts with these.
     */
    fun create(): Map<String, String> = mapOf("consoleApplicationId" to consoleApplicationId.value)

    fun baseParameters(): Map<String, String> = create()

    /** None kept here: each event adds its own purchase's ids. */
    fun paymentParameters(): Map<String, String> = emptyMap()

    /** None: the SDK sends no user data with its events. */
    fun userParameters(): Map<String, String> = emptyMap()
}

/**
 * Sends the coupon events of the pay sheet.
 */
internal class PaySheetAnalytics(
    val eventSender: AnalyticsSender,
    val paramsProvider: GeneralAnalyticsParametersFactory,
) {
    /** A coupon applied to the purchase. */
    fun deliverCouponSelect(couponId: String, analyticsProductType: AnalyticsProductType, invoiceId: InvoiceId, couponUseConditionType: CouponType) =
        sendCoupon("paySheetCouponSelect", couponId, analyticsProductType, invoiceId, couponUseConditionType)

    /** A coupon removed from the purchase. */
    fun paySheetCouponSheetDeselect(couponId: String, analyticsProductType: AnalyticsProductType, invoiceId: InvoiceId, couponUseConditionType: CouponType) =
        sendCoupon("paySheetCouponDeselect", couponId, analyticsProductType, invoiceId, couponUseConditionType)

    /** A coupon change the server did not make. */
    fun sendError(productType: AnalyticsProductType, invoiceId: InvoiceId, message: String?) = eventSender.send(
        "paySheetCouponError",
        paramsProvider.create() + mapOf("rustore_payment" to productType.value, "invoiceId" to invoiceId.value, "error_message" to message.orEmpty()),
    )

    /**
     * The event's own keys come after the base parameters, so on a clash they win. couponType is
     * sent as the enum constant's name.
     */
    private fun sendCoupon(name: String, couponId: String, productType: AnalyticsProductType, invoiceId: InvoiceId, type: CouponType) = eventSender.send(
        name,
        paramsProvider.create() + mapOf("rustore_payment" to productType.value, "invoiceId" to invoiceId.value, "couponId" to couponId, "couponType" to type.name),
    )
}

/** Where the pay sheet's results and events go out. */
internal class PurchaseResultHub(val dataSource: ResultStore)

/**
 * Holds both the event hub and the result hub.
 */
internal class PurchaseResultSender(
    val purchaseEventHub: PurchaseEventHub,
    val purchaseResultHub: PurchaseResultHub,
)
