/*
 * Reads and changes a purchase's discounts over the session: load sends a GET, update a PUT with
 * the new selection, and both pass through send. send takes the JSON payload under "body", parses
 * it with toDto and turns the result into a CouponSheetEvent with the mapper. discountStore is not
 * read or written by this class's methods.
 */
package ru.rustore.sdk.pay.internal

import org.json.JSONArray
import org.json.JSONObject
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/**
 * The discounts of a purchase on the server (`api/v1/purchases/{id}/discounts`): its coupons and
 * bonuses and the price they make. A change is sent as the full selection; the server answers
 * with the new state and prices the purchase by it.
 */
internal class DiscountRepository(
    private val sessionInteractor: PaymentSessionInteractor,
    val mapper: CouponsDtoMapper,
) {
    /** The purchase's discounts as the payment extras last named them. */
    val discountStore = ru.rustore.sdk.reactive.subject.MutableSubject<CouponSheetEvent>()

    fun load(purchaseId: PurchaseId): Single<CouponSheetEvent> =
        send(HttpRequest.Get(path(purchaseId), emptyMap()))

    fun update(params: DiscountSelectionParams): Single<CouponSheetEvent> {
        val body = JSONObject()
            .put("selectedCoupons", params.selectedCoupons?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("bonusesOperationType", params.bonusesSelectionState?.name ?: JSONObject.NULL)
        return send(HttpRequest.Put(path(params.purchaseId), body = body.toString()))
    }

    private fun path(purchaseId: PurchaseId) = "api/v1/purchases/${purchaseId.value}/discounts"

    /**
     * Every request names the production base URL; the host provider can swap in the configured
     * host.
     */
    private fun send(request: HttpRequest): Single<CouponSheetEvent> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, request)
            .map { response -> mapper.mapFromDto(toDto(JSONObject(response.body).getJSONObject("body"))) }

    /**
     * info is required; coupons and bonuses are optional and become null when absent. Inside them,
     * ids, amounts, period bounds, statuses and the arrays are required and throw when missing. A
     * missing description becomes an empty string; resolutionReason, segment, type and reason
     * become null. Bonus amount, value and days default to 0, and missing badges give an empty
     * list.
     */
    fun toDto(json: JSONObject): DiscountDto {
        val info = json.getJSONObject("info")
        return DiscountDto(
            coupons = json.optJSONObject("coupons")?.let { coupons ->
                CouponsDto(
                    available = coupons.getJSONArray("available").objects().map { coupon ->
                        val period = coupon.getJSONObject("period")
                        AvailableCouponDto(
                            id = coupon.getString("id"),
                            amount = coupon.getLong("amount"),
                            period = CouponPeriodDto(period.getString("start"), period.getString("end")),
                            status = coupon.getString("status"),
                            resolutionReason = coupon.optStringOrNull("resolutionReason"),
                            description = coupon.optString("description"),
                            segment = coupon.optStringOrNull("segment"),
                            type = coupon.optStringOrNull("type"),
                        )
                    },
                    selected = coupons.getJSONArray("selected").objects().map { SelectedCouponDto(it.getString("id")) },
                    state = coupons.getString("state"),
                )
            },
            bonuses = json.optJSONObject("bonuses")?.let { bonuses ->
                BonusesLockInfo(
                    id = bonuses.getString("id"),
                    amount = bonuses.optLong("amount"),
                    value = bonuses.optLong("value"),
                    days = bonuses.optLong("days"),
                    state = bonuses.getString("state"),
                    reason = bonuses.optStringOrNull("reason"),
                )
            },
            info = DiscountInfoDto(
                purchaseAmount = info.getLong("purchaseAmount"),
                discountAmount = info.getLong("discountAmount"),
                totalAmount = info.getLong("totalAmount"),
                badges = info.optJSONArray("badges")?.objects()?.map { BadgeDto(it.getString("type"), it.getLong("count")) }.orEmpty(),
            ),
        )
    }

    /**
     * Each element must be a JSON object; any other element makes getJSONObject throw.
     */
    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
}
