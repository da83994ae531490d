/*
 * Builds a PromotionDto from one discount JSON object, reading required fields with strict getters
 * and optional ones as nullable values.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject

internal object DiscountDtoParser {

    private const val CODE_KEY = "code"
    private const val NAME_KEY = "name"
    private const val TYPE_KEY = "type"
    private const val VALUE_KEY = "value"
    private const val CURRENCY_KEY = "currency"
    private const val STATUS_KEY = "status"
    private const val START_DATE_KEY = "startDate"
    private const val END_DATE_KEY = "endDate"
    private const val PRODUCT_CODES_KEY = "productCodes"

    /**
     * The getString and getInt reads for code, name, type, value, status and startDate throw a
     * JSONException when the key is missing, so a malformed discount fails the whole parse rather
     * than yielding partial data.
     */
    fun parse(
        jsonBody: JSONObject,
    ): PromotionDto = PromotionDto(
        code = jsonBody.getString(CODE_KEY),
        name = jsonBody.getString(NAME_KEY),
        type = jsonBody.getString(TYPE_KEY),
        value = jsonBody.getInt(VALUE_KEY),
        currency = jsonBody.optStringOrNull(CURRENCY_KEY),
        status = jsonBody.getString(STATUS_KEY),
        startDate = jsonBody.getString(START_DATE_KEY),
        endDate = jsonBody.optStringOrNull(END_DATE_KEY),
        productCodes = jsonBody.optJSONArray(PRODUCT_CODES_KEY)?.let { productCodesJsonArray ->
            val productCodesList = mutableListOf<String>()
            // A missing or non-array productCodes gives null rather than an empty list, while an
            // empty array gives an empty list; an array such as ["a","b"] is copied element by
            // element into listOf("a","b").
            repeat(productCodesJsonArray.length()) {
                productCodesList.add(productCodesJsonArray.getString(it))
            }
            productCodesList
        },
    )
}
