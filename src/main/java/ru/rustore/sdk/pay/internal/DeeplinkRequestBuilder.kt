/*
 * Builds the GET request for the app's deeplink endpoint, adding as query parameters only the
 * filters that were given.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.CouponProductScope
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class DeeplinkRequestBuilder(
    private val appIdHolder: AppIdHolder,
    private val couponScopes: List<CouponProductScope>?,
    private val firstPurchaseOnly: Boolean?,
    private val intervalStart: String?,
    private val intervalEnd: String?,
) : () -> HttpRequest {

    override fun invoke(): HttpRequest {
        // The console app id is read when the request is built, not when the builder is made. If
        // it is still null, the call throws RuStorePayInvalidConsoleAppId.
        val appId = appIdHolder.consoleApplicationId
            ?: throw RuStorePaymentException.RuStorePayInvalidConsoleAppId()
        val query = mutableListOf<String>()

        // Null and empty scope lists are both skipped. Each scope is turned into a name by
        // CouponScopeNameMapper, and the names are joined by commas.
        if (!couponScopes.isNullOrEmpty()) {
            val couponScopesJoined = couponScopes.joinToString(",", transform = CouponScopeNameMapper.instance)
            query.add("deepLinkCouponType=$couponScopesJoined")
        }

        // Only null skips this flag; false is still sent, as isFirstPurchaseOnly=false.
        firstPurchaseOnly?.let { isFirstPurchaseOnly ->
            query.add("isFirstPurchaseOnly=$isFirstPurchaseOnly")
        }

        // Null and blank bounds are both dropped. Each bound is added on its own, so a start
        // without an end is sent as is.
        if (!intervalStart.isNullOrBlank()) {
            query.add("deeplinkDateIntervalStart=$intervalStart")
        }

        if (!intervalEnd.isNullOrBlank()) {
            query.add("deeplinkDateIntervalEnd=$intervalEnd")
        }

        // Example: app id 42 with only firstPurchaseOnly = true gives
        // v1/monetization/app/42/deeplink?isFirstPurchaseOnly=true. With no filters, no question
        // mark is added.
        val url = buildString {
            append("v1/monetization/app/${appId.value}/deeplink")

            if (query.isNotEmpty()) {
                append("?")
                append(query.joinToString(separator = "&"))
            }
        }
        return HttpRequest.Get(
            urlEndpoint = url,
            headers = emptyMap(),
        )
    }
}
