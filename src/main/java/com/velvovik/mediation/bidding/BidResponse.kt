package com.velvovik.mediation.bidding

import org.json.JSONObject
import java.util.Locale

/**
 * One OpenRTB bid: its price, markup, creative and the win, billing and loss notice addresses,
 * whose ${AUCTION_*} macros are filled when a notice is sent.
 */
class BidResponse(
    @JvmField val json: JSONObject,
    @JvmField val price: Double = json.optDouble("price", 0.0),
    @JvmField val id: String = json.optString("id"),
    @JvmField val currency: String = "USD",
) {
    /**
     * optString gives "" for a missing key, and ifEmpty turns that into null. adm works the same
     * way.
     */
    val creativeID: String? get() = json.optString("crid").ifEmpty { null }
    val adm: String? get() = json.optString("adm").ifEmpty { null }
    /**
     * Gives "" when the bid has no impid.
     */
    val impId: String get() = json.optString("impid")

    /**
     * E.g. price 1.5 fills ${AUCTION_PRICE} as "1.500000". Locale.US keeps the decimal separator a
     * dot whatever the device's locale.
     */
    private fun fill(url: String, price: Double, reason: Int): String =
        url.replace("\${AUCTION_PRICE}", String.format(Locale.US, "%.6f", price))
            .replace("\${AUCTION_ID}", id)
            .replace("\${AUCTION_LOSS}", reason.toString())
            .replace("\${AUCTION_CURRENCY}", currency)

    /**
     * Win and billing notices fill ${AUCTION_LOSS} with 0.
     */
    fun createWinNoticeUrl(price: Double): String? = json.optString("nurl").ifEmpty { null }?.let { fill(it, price, 0) }

    fun createBillingUrl(price: Double): String? = json.optString("burl").ifEmpty { null }?.let { fill(it, price, 0) }

    fun createLossNoticeUrl(reason: Int, price: Double): String? =
        json.optString("lurl").ifEmpty { null }?.let { fill(it, price, reason) }

    /** The markup with its price macros filled. */
    fun applyMacros(markup: String, floor: Double, price: Double, lossReason: String): String =
        fill(markup, price, lossReason.toIntOrNull() ?: 0)
            .replace("\${AUCTION_MIN_TO_WIN}", String.format(Locale.US, "%.6f", floor))
}
