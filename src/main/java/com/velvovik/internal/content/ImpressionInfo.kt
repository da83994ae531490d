/*
 * Builds impression details from a JSON string. Missing keys fall back to defaults through the opt
 * calls, so only text that JSONObject cannot parse throws. Revenue, priority, unit ids and the
 * fixed network name are derived from the parsed fields.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

class ImpressionInfo(json: String) : AdContentInfo2 {

    val source: String
    val sourceCode: Int
    private val unitId: String
    private val precision: Int

    override val creativeId: String?
    override val placement: String?
    override val format: AdFormat
    override val cpm: Double

    override val logTag: String
        get() = format.label
    override val unitLabel: String?
        get() = null
    override val networkName: String
        get() = "custom"
    override val adUnitId: String
        get() = source
    override val sourceUnitId: String
        get() = unitId
    override val revenuePrecision: Int
        get() = precision
    /**
     * Revenue of one impression: the cpm is a price per thousand.
     */
    override val revenue: Double
        get() = cpm / 1000.0
    override val priority: Int
        get() = sourceCode

    init {
        val obj = JSONObject(json)

        source = obj.optString("source")
        sourceCode = obj.optInt("sourceCode")

        // Codes 0 to 6 map to formats; any other code, including a missing key read as 0, gives
        // BANNER.
        format = when (obj.optInt("formatCode")) {
            0 -> AdFormat.BANNER
            1 -> AdFormat.INTERSTITIAL
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            4 -> AdFormat.NATIVE
            5 -> AdFormat.MEDIUM_RECTANGLE
            6 -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }

        unitId = obj.optString("unit")
        // A missing key gives null, and a value of another JSON type is turned into text.
        creativeId = obj.opt("creative")?.toString()
        // Defaults to 0.0, so revenue is then zero; a cpm of 2.5 gives a revenue of 0.0025.
        cpm = obj.optDouble("cpm", 0.0)
        precision = obj.optInt("precision", 0)
        placement = obj.opt("placement")?.toString()
    }
}
