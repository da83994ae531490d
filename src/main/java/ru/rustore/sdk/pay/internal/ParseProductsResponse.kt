/*
 * Turns an API response into discount DTOs: the body array of its JSON is parsed element by
 * element with DiscountDtoParser, keeping the array order.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject

internal class ParseProductsResponse(
    promotionDataSource: PromotionDataSource,
) : (ApiResponse) -> List<PurchaseDiscountDto> {

    override fun invoke(response: ApiResponse): List<PurchaseDiscountDto> {
        val jsonString = response.jsonString

        val discounts = buildList {
            // getJSONArray throws a JSONException when the top level has no body array, so that
            // failure reaches the caller.
            val discountsArray = JSONObject(jsonString).getJSONArray("body")
            for (index in 0 until discountsArray.length()) {
                val discount = discountsArray.getJSONObject(index)
                val item = DiscountDtoParser.parse(discount)
                add(item)
            }
        }

        return discounts
    }
}
