/*
 * Turns an API response into a list of bank-app coupons by reading body.elements and mapping each
 * element, in array order, to one coupon. Required fields are read with get* calls, so a missing
 * or mistyped field throws JSONException and no partial list is returned. Optional numeric fields
 * become null when they are absent or null.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONObject

internal class BankAppsResponseParser(
    bankAppsMapper: BankAppsMapper
) : (ApiResponse) -> List<BankAppCoupon> {

    /**
     * An empty elements array gives an empty list. A missing body or elements key throws before
     * any element is read.
     */
    override fun invoke(response: ApiResponse): List<BankAppCoupon> {
        val bankApps = mutableListOf<BankAppCoupon>()
        val elements =
            JSONObject(response.jsonString).getJSONObject("body").getJSONArray("elements")
        repeat(elements.length()) { index ->
            val json = elements.getJSONObject(index)
            val deepLink = json.getString(DEEP_LINK_KEY)
            val name = json.getString(NAME_KEY)
            val deepLinkCouponType = json.getString(DEEP_LINK_COUPON_TYPE_KEY)
            val isFirstPurchaseOnly = json.getBoolean(IS_FIRST_PURCHASE_ONLY_KEY)
            val userShortDescription = json.getString(USER_SHORT_DESCRIPTION_KEY)
            val userFullDescription = json.getString(USER_FULL_DESCRIPTION_KEY)
            val publisherDescription = json.readNullableString(PUBLISHER_DESCRIPTION_KEY)
            // The date interval is a nested object. Its startDate and endDate are kept as raw
            // strings and are not parsed.
            val dateIntervalJson = json.getJSONObject(DEEP_LINK_DATE_INTERVAL_KEY)
            val dateInterval = CouponInterval(
                startDate = dateIntervalJson.getString(START_DATE_KEY),
                endDate = dateIntervalJson.getString(END_DATE_KEY)
            )
            val intervalCouponType = json.getString(INTERVAL_COUPON_TYPE_KEY)
            // isNull is true both for a missing key and for an explicit null, so either case gives
            // a null duration; {"couponDuration": 30} gives 30. optLong runs only after that
            // check, and it yields 0 for a value it cannot read as a number.
            val couponDuration = if (json.isNull(COUPON_DURATION_KEY)){
                null
            } else {
                json.optLong(COUPON_DURATION_KEY)
            }
            val couponNominal = json.getLong(COUPON_NOMINAL_KEY)
            val couponMaxQuantity = json.getLong(COUPON_MAX_QUANTITY_KEY)
            // Nulls are handled the same way as for the duration. The JSON key here is
            // minProductPrice, while the field is couponMinProductPrice.
            val couponMinProductPrice = if (json.isNull(COUPON_MIN_PRODUCT_PRICE_KEY)){
                null
            } else {
                json.optLong(COUPON_MIN_PRODUCT_PRICE_KEY)
            }
            val bankApp = BankAppCoupon(
                deepLink = deepLink,
                name = name,
                deepLinkCouponType = deepLinkCouponType,
                isFirstPurchaseOnly = isFirstPurchaseOnly,
                userShortDescription = userShortDescription,
                userFullDescription = userFullDescription,
                publisherDescription = publisherDescription,
                dateInterval = dateInterval,
                intervalCouponType = intervalCouponType,
                couponMinProductPrice = couponMinProductPrice,
                couponDuration = couponDuration,
                couponNominal = couponNominal,
                couponMaxQuantity = couponMaxQuantity
            )
            bankApps.add(bankApp)
        }
        return bankApps
    }

    /**
     * These are the JSON keys read from each element. Renaming one makes the matching required
     * read throw for every element.
     */
    private companion object {
        const val DEEP_LINK_KEY = "deepLink"
        const val NAME_KEY = "name"
        const val DEEP_LINK_COUPON_TYPE_KEY = "deepLinkCouponType"
        const val IS_FIRST_PURCHASE_ONLY_KEY = "isFirstPurchaseOnly"
        const val USER_SHORT_DESCRIPTION_KEY = "userShortDescription"
        const val USER_FULL_DESCRIPTION_KEY = "userFullDescription"
        const val PUBLISHER_DESCRIPTION_KEY = "publisherDescription"
        const val DEEP_LINK_DATE_INTERVAL_KEY = "deepLinkDateInterval"
        const val START_DATE_KEY = "startDate"
        const val END_DATE_KEY = "endDate"
        const val INTERVAL_COUPON_TYPE_KEY = "intervalCouponType"
        const val COUPON_DURATION_KEY = "couponDuration"
        const val COUPON_NOMINAL_KEY = "couponNominal"
        const val COUPON_MAX_QUANTITY_KEY = "couponMaxQuantity"
        const val COUPON_MIN_PRODUCT_PRICE_KEY = "minProductPrice"
    }
}
