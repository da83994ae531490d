/*
 * Parses a price-info JSON object into a PurchaseDiscountDto that holds the base price and its
 * discounts in array order.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONException
import org.json.JSONObject

internal object PriceInfoJsonParser {

    private const val BASE_PRICE_KEY = "basePrice"
    private const val DISCOUNTS_KEY = "discounts"
    private const val TYPE_KEY = "type"
    private const val DISCOUNT_VALUE_KEY = "discountValue"
    private const val CODE_KEY = "code"

    @Suppress("NestedBlockDepth")
    @Throws(JSONException::class)
    fun parse(json: JSONObject): PurchaseDiscountDto {
        // basePrice and the discounts array are required; getInt and getJSONArray throw
        // JSONException if either is missing or has the wrong type.
        val basePrice = json.getInt(BASE_PRICE_KEY)
        val rawDiscounts = json.getJSONArray(DISCOUNTS_KEY)
        val discounts = buildList {
            for (i in 0 until rawDiscounts.length()) {
                val discount = rawDiscounts.getJSONObject(i)
                // type and discountValue are required per item, and a bad item aborts the whole
                // parse; code is optional and is read through getStringOrNull.
                add(
                    PurchaseDiscountItemDto(
                        type = discount.getString(TYPE_KEY),
                        code = discount.getStringOrNull(CODE_KEY),
                        discountValue = discount.getInt(DISCOUNT_VALUE_KEY),
                    ),
                )
            }
        }
        return PurchaseDiscountDto(basePrice, discounts)
    }
}
