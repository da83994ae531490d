package ru.rustore.sdk.pay.internal

import android.util.Log
import ru.rustore.sdk.pay.model.ConsoleApplicationId

/** Sends the pay sheet's analytics events; they go to the device log. */
internal class AnalyticsSender {
    fun send(eventName: String, params: Map<String, String>) {
        Log.i("RuStorePay", "event $eventName $params")
    }
}

/** The parameters every pay sheet event carries. */
internal class GeneralAnalyticsParametersFactory(private val consoleApplicationId: ConsoleApplicationId) {
    fun create(): Map<String, String> = mapOf("consoleApplicationId" to consoleApplicationId.value)

    fun baseParameters(): Map<String, String> = create()

    /** None kept here: each event adds its own purchase's ids. */
    fun paymentParameters(): Map<String, String> = emptyMap()

    /** None: the SDK sends no user data with its events. */
    fun userParameters(): Map<String, String> = emptyMap()
}

internal class PaySheetAnalytics(
    val eventSender: AnalyticsSender,
    val paramsProvider: GeneralAnalyticsParametersFactory,
)

/** Where the pay sheet's results and events go out. */
internal class PurchaseResultHub(val dataSource: ResultStore)

internal class PurchaseResultSender(
    val purchaseEventHub: PurchaseEventHub,
    val purchaseResultHub: PurchaseResultHub,
)
