/*
 * Builds the GET request that lists a console app's promotions. Optional status and date filters
 * are appended as query parameters.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PromotionStatus
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class PromotionsRequest(
    private val app: ConsoleAppOpenConfig,
    private val statuses: List<PromotionStatus>?,
    private val startDate: String?,
    private val endDate: String?,
) : () -> HttpRequest.Get {
    override fun invoke(): HttpRequest.Get {
        // Fails with RuStorePayInvalidConsoleAppId before any URL is built when the app has no
        // console id.
        app.consoleApplicationId ?: throw RuStorePaymentException.RuStorePayInvalidConsoleAppId()

        val params = mutableListOf<String>()
        // A null or empty list and blank dates are skipped, so no parameter is sent with an empty
        // value.
        statuses
            ?.takeIf { it.isNotEmpty() }
            ?.let { params.add("statuses=${it.joinToString(",", transform = PromotionStatusNameMapper)}") }
        // Dates are inserted exactly as given, with no URL encoding.
        startDate
            ?.takeIf { it.isNotBlank() }
            ?.let { params.add("startDate=${it}") }
        endDate
            ?.takeIf { it.isNotBlank() }
            ?.let { params.add("endDate=${it}") }

        val endpoint = buildString {
            append("v1/monetization/api/apps/${app.consoleApplicationId.value}/promotions")
            // For example, statuses A and B with no dates give ".../promotions?statuses=A,B". With
            // no filters, the path has no question mark.
            if (params.isNotEmpty()) {
                append("?")
                append(params.joinToString("&"))
            }
        }

        return HttpRequest.Get(endpoint, mapOf())
    }
}
