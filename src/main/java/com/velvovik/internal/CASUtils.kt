package com.velvovik.internal

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdSize
import org.json.JSONObject
import java.util.Locale

/** Helpers of the mediation: prices, JSON, views. */
internal object CASUtils {
    /** A price in dollars with three decimals, e.g. "1.235". */
    @JvmStatic
    fun formatPrice(price: Double): String = String.format(Locale.US, "%.3f", price)

    /** A CPM as dollars per impression. */
    @JvmStatic
    fun toDollars(cpm: Double): String = String.format(Locale.US, "%.6f", cpm / 1000.0)

    /** A JSON object as a map; empty text gives an empty map. */
    @JvmStatic
    fun parseJson(text: String?): Map<String, Any> {
        // Blank text, not only empty text, gives an empty map. Malformed text throws
        // JSONException.
        if (text.isNullOrBlank()) return emptyMap()
        val json = JSONObject(text)
        val map = HashMap<String, Any>()
        // Keys are lowercased in the root locale, so the result does not depend on the device
        // language.
        for (key in json.keys()) json.opt(key)?.let { map[key.lowercase(Locale.ROOT)] = it }
        return map
    }

    /** The first bid of an OpenRTB response of the given auction, or null. */
    @JvmStatic
    fun parseBid(json: JSONObject, auctionId: String): BidResponse? {
        // A missing or malformed level gives null rather than throwing.
        val seatBids = json.optJSONArray("seatbid") ?: return null
        for (i in 0 until seatBids.length()) {
            val bids = seatBids.optJSONObject(i)?.optJSONArray("bid") ?: continue
            for (j in 0 until bids.length()) {
                val bid = bids.optJSONObject(j) ?: continue
                // The first bid object found wins. The id falls back to the auction id, and the
                // currency to USD.
                return BidResponse(bid, id = json.optString("id", auctionId), currency = json.optString("cur", "USD"))
            }
        }
        return null
    }

    @JvmStatic
    fun logJson(unit: DebugUnit, title: String, body: String) {
        // Written at VERBOSE level only.
        unit.debug("$title: $body", Log.VERBOSE)
    }

    /**
     * Same as logJson.
     */
    @JvmStatic
    fun log(unit: DebugUnit, title: String, body: String) = logJson(unit, title, body)

    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        // Any Throwable, linkage and initializer errors included, means the class counts as
        // absent.
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }

    /** Takes a network's view out of any parent it still has. */
    @JvmStatic
    fun detachFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    @JvmStatic
    fun prepareAdView(view: View) {
        // Detached first, since addView throws for a child that still has a parent.
        detachFromParent(view)
        view.visibility = View.VISIBLE
    }

    /** Layout params of a banner of the size, centred in its container. */
    @JvmStatic
    fun createAdLayoutParams(size: AdSize, context: Context, sizeId: Int): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context), Gravity.CENTER)

    /**
     * Full width of the parent; only the height comes from the ad size.
     */
    @JvmStatic
    fun createAdaptiveLayoutParams(size: AdSize, context: Context): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.heightPixels(context), Gravity.CENTER)

    @JvmStatic
    fun clear(event: CASEvent<*>) {
        event.clear()
    }

    /** Warns when the app misses the INTERNET permission the SDK needs. */
    @JvmStatic
    fun checkSdkSetup(context: Context) {
        // Only logs. Setup goes on without the permission.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.e("CAS.AI", "The INTERNET permission is not declared in the app's manifest")
        }
    }
}
