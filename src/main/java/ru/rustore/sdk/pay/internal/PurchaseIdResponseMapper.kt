/*
 * Reads the purchase id out of the nested body object of a JSON response.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject

internal class PurchaseIdResponseMapper(
    val parserHolder: PurchaseRepository,
) : (ApiResponse) -> PurchaseIdResponse {

    override fun invoke(response: ApiResponse): PurchaseIdResponse {
        // A missing body object or purchaseId key makes the JSON calls throw JSONException.
        val jsonObject = JSONObject(response.body).getJSONObject("body")
        return PurchaseIdResponse(
            purchaseId = jsonObject.getString("purchaseId"),
        )
    }
}
