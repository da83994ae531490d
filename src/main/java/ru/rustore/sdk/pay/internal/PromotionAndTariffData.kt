package ru.rustore.sdk.pay.internal

import org.json.JSONObject
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** A promotion as the server lists it (`v1/monetization/api/apps/{consoleAppId}/promotions`). */
internal data class PromotionDto(
    val code: String,
    val name: String,
    val type: String,
    val value: Int,
    val currency: String?,
    val status: String,
    val startDate: String,
    val endDate: String?,
    val productCodes: List<String>?,
)

/** Reads the app's promotions from the server: a JSON array under "body". */
internal class PromotionDataSource(private val sessionInteractor: PaymentSessionInteractor) {
    /**
     * getJSONArray throws if "body" is missing or is not an array, and that fails the Single. A
     * bad element fails it the same way.
     */
    fun getPromotions(request: HttpRequest): Single<List<PromotionDto>> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, request).map { response ->
            val promotions = JSONObject(response.body).getJSONArray("body")
            // There is one DTO per element, in the server's order. An empty array gives an empty
            // list.
            List(promotions.length()) { DiscountDtoParser.parse(promotions.getJSONObject(it)) }
        }
}

/** A coupon the user holds, as the server sends it. */
internal data class CouponDto(
    val id: String,
    val title: String,
    val code: String,
    val validity: CouponIntervalDto,
    val usageInterval: CouponIntervalDto?,
    val status: String,
    val productScope: String,
    val selectable: Boolean,
    val description: String,
    val terms: String,
    val notes: String?,
    val intervalType: String,
    val duration: Int?,
    val nominalValue: Int,
    val quantity: Long,
    val price: Long?,
)

/**
 * Both ends are kept as the server's strings; nothing here parses them.
 */
internal data class CouponIntervalDto(val from: String, val to: String)

internal class UserCouponDtoMapper(val dateTimeMapper: DateTimeMapper)

internal class CouponsMapping(val userCouponDtoMapper: UserCouponDtoMapper)

/** A tariff as the purchase screen shows it: the price is a display string. */
internal sealed interface TariffItem {
    data class StartItem(val cost: String, val period: TariffPeriod) : TariffItem
    data class PromoItem(val cost: String, val period: TariffPeriod) : TariffItem
    data class StandardItem(val cost: String, val period: TariffPeriod) : TariffItem
}

/** The price the purchase button names: a promo period, a start period or the standard one. */
internal sealed interface SubscriptionPeriodPrice {
    /**
     * Promo carries no price, unlike the other two.
     */
    object Promo : SubscriptionPeriodPrice
    data class StartPeriod(val price: String) : SubscriptionPeriodPrice
    data class StandardPeriod(val price: String) : SubscriptionPeriodPrice
}
