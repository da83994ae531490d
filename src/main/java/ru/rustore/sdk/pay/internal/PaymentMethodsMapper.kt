/*
 * Turns an API response into payment-method state. The response text is parsed, and its "body"
 * object yields four things: the available methods, an optional selected method, an optional
 * discount and an optional consent status. Each method entry is mapped through
 * PaymentMethodMapper2, and the discount goes through the parser's discount deserializer.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONArray
import org.json.JSONObject

internal class PaymentMethodsMapper(
    private val parser: ResponseParser2
) : (ApiResponse) -> PaymentMethodsState {

    override fun invoke(response: ApiResponse): PaymentMethodsState {
        val paymentOptionsDeserializer: PaymentOptionsDeserializer = parser.paymentOptionsDeserializer
        // getJSONObject throws if "body" or "paymentMethods" is missing, so both are required,
        // while a missing "discount" just gives null.
        val json: JSONObject = JSONObject(response.body).getJSONObject("body")
        val paymentMethodsJson: JSONObject = json.getJSONObject("paymentMethods")
        val discountJson: JSONObject? = json.optJSONObject("discount")

        val availablePaymentMethodsJson: JSONArray = paymentMethodsJson.getJSONArray("availablePaymentMethods")
        val availableMethods: MutableList<PaymentMethodDto> = ArrayList<PaymentMethodDto>()
        // The index loop keeps the server's order. An entry that is not an object makes
        // getJSONObject throw, and the whole mapping fails.
        var i = 0
        val count: Int = availablePaymentMethodsJson.length()
        while (i < count) {
            val json: JSONObject = availablePaymentMethodsJson.getJSONObject(i)
            availableMethods.add(PaymentMethodMapper2.map(json))
            i++
        }
        // A missing or malformed selected method is treated as no selection
        val selected: PaymentMethodDto? = runCatching {
            PaymentMethodMapper2.map(paymentMethodsJson.getJSONObject("selectedPaymentMethod"))
        }.getOrNull()

        val paymentMethodsData: PaymentMethodsData = PaymentMethodsData(availableMethods, selected)
        val discount: DiscountDto? = discountJson?.let { paymentOptionsDeserializer.discountDeserializer.deserialize(it) }
        val pspConsentStatus: String? = json.optStringOrNull("pspConsentStatus")

        return PaymentMethodsState(paymentMethodsData, discount, pspConsentStatus)
    }
}
