package com.velvovik.internal.main

import com.velvovik.internal.mediation.MediationSourceInfo
import org.json.JSONObject

/**
 * The mediation's configuration for one CAS id, as the server sent it: the network units
 * ("providers"), and per format value the waterfall prices by unit index ("prices"), the
 * format's flags and the id of the app at the server.
 */
internal class AdapterSlot(
    @JvmField val sources: List<MediationSourceInfo>,
    @JvmField val predefinedPrices: Array<FloatArray?>,
    @JvmField val formatFlags: IntArray,
    @JvmField val unitId: String,
    @JvmField val endlessEnabled: Int,
) {
    val units: List<MediationSourceInfo> get() = sources
    val prices: Array<FloatArray?> get() = predefinedPrices

    /** Rows of unit weights: a unit takes part where its weight is above 0. */
    val weights: Array<FloatArray?> get() = predefinedPrices

    /** Settings of each format value ("banner", "inter" ...), from the "formats" object. */
    @JvmField
    val slotSettings = arrayOfNulls<JSONObject>(7)

    companion object {
        /**
         * Reads the server's answer: {"providers": [unit...], "prices": {"<format value>": [cpm by
         * unit index]}, "flags": {"<format value>": int}, "id": "...", "endless": 0}.
         */
        fun parse(json: JSONObject): AdapterSlot {
            val providers = json.optJSONArray("providers")
            val sources = ArrayList<MediationSourceInfo>()
            if (providers != null) {
                for (i in 0 until providers.length()) {
                    // Only object entries are kept. The "prices" rows are indexed by position in
                    // this list.
                    providers.optJSONObject(i)?.let { sources.add(MediationSourceInfo(it)) }
                }
            }
            // Seven rows, one per format value. A format without a "prices" entry keeps a null
            // row, and MainAdAdapter builds no auction for it.
            val prices = arrayOfNulls<FloatArray>(7)
            val flags = IntArray(7)
            val priceJson = json.optJSONObject("prices")
            val flagJson = json.optJSONObject("flags")
            for (format in 0 until 7) {
                // Keys are the format value as a decimal string, e.g. "2". A missing or
                // non-numeric price reads as 0, and 0 keeps the unit out of the Core pick.
                priceJson?.optJSONArray(format.toString())?.let { row ->
                    prices[format] = FloatArray(row.length()) { row.optDouble(it, 0.0).toFloat() }
                }
                // A missing "flags" object or key gives 0.
                flags[format] = flagJson?.optInt(format.toString(), 0) ?: 0
            }
            // A missing "id" gives an empty unitId, and a missing "endless" gives 0.
            val slot = AdapterSlot(sources, prices, flags, json.optString("id"), json.optInt("endless", 0))
            json.optJSONObject("formats")?.let { formats ->
                for (format in com.velvovik.sdk.AdFormat.values()) {
                    // Keyed by format.field here, while "prices" and "flags" use the numeric
                    // value.
                    slot.slotSettings[format.value] = formats.optJSONObject(format.field)
                }
            }
            return slot
        }
    }
}
