/*
 * Parses a native ad JSON object, either wrapped in "native" or given bare, into link, tracker,
 * title, image, data and video fields. The secondary constructor reads the top-level fields first
 * and then walks the assets array, using parseLink for both levels. mergeFrom fills gaps in one
 * instance from another. The tracker lists have private setters and are only replaced wholesale
 * inside mergeFrom.
 */
package com.velvovik.adapters.exchange.nativead

import com.velvovik.adapters.exchange.api.rendering.VideoAdView
import org.json.JSONObject

internal class NativeAdData() {

    var renderer: VideoAdView? = null
    var fallbackUrl: String? = null
    var linkUrl: String? = null

    /**
     * Slots are indexed by a data asset's "type", so only types 0 through 12 are stored.
     */
    val dataValues: Array<String?> = Array(13) { null }
    var impressionTrackers: MutableList<String> = arrayListOf()
        private set
    var clickTrackers: MutableList<String> = arrayListOf()
        private set

    var privacyUrl: String? = null
    var assetsUrl: String? = null
    var titleText: String? = null
    var mainImage: NativeImageAsset? = null
    var iconImage: NativeImageAsset? = null
    var vastTag: String? = null

    constructor(json: JSONObject) : this() {
        val native = json.optJSONObject("native")
        // When "native" is absent, the object itself is read, so both layouts parse the same way.
        val data = native ?: json
        data.opt("privacy")?.toString()?.also { privacyUrl = it }
        data.opt("assetsurl")?.toString()?.also { assetsUrl = it }

        parseLink(data)

        data.optJSONArray("imptrackers")?.also {
            val length = it.length()
            for (i in 0 until length) {
                if (it.isNull(i)) continue
                // Null and blank entries are skipped, so only non-empty tracker URLs are kept.
                it.getString(i).takeIf(String::isNotBlank)?.also(impressionTrackers::add)
            }
        }

        // Event tracker URLs go into the same impression list as imptrackers, with no blank check.
        // Entries that are not objects, or that lack "url", are skipped.
        data.optJSONArray("eventtrackers")?.also {
            val length = it.length()
            for (i in 0 until length) {
                val tracker = it.optJSONObject(i) ?: continue
                tracker.opt("url")?.toString()?.also(impressionTrackers::add)
            }
        }


        data.optJSONArray("assets")?.also {
            // Assets are walked from last to first, so when several set the same field the
            // earliest one in the array wins. An asset's link is parsed only while linkUrl is
            // still null. A non-object entry makes getJSONObject throw and aborts the constructor.
            var i = it.length()
            while (i-- > 0) {
                val asset = it.getJSONObject(i)
                if (linkUrl == null) parseLink(asset)
                asset.optJSONObject("title")?.also { title ->
                    title.opt("text")?.toString()?.takeIf(String::isNotBlank)?.also { text ->
                        titleText = text
                    }
                }
                asset.optJSONObject("img")?.also { img ->
                    extractImage(img)?.also {
                        // Type 1 becomes the main image; any other type goes to iconImage.
                        if (it.type == 1) mainImage = it
                        else iconImage = it
                    }
                }
                asset.optJSONObject("data")?.also { dataAsset ->
                    val dataType = dataAsset.optInt("type", -1)
                    val dataValue = dataAsset.opt("value")?.toString()
                    // For example, {"type":2,"value":"4.5"} stores "4.5" in dataValues[2]. A
                    // missing type (-1), a type of 13, or a blank value is ignored.
                    if (dataType in dataValues.indices && !dataValue.isNullOrBlank()) {
                        dataValues[dataType] = dataValue
                    }
                }
                asset.optJSONObject("video")?.also { video ->
                    video.optString("vasttag").takeIf(String::isNotBlank)?.also { tag ->
                        vastTag = tag
                    }
                }
            }
        }
    }

    private fun parseLink(data: JSONObject) {
        data.optJSONObject("link")?.also { link ->
            linkUrl = link.opt("url")?.toString()
            fallbackUrl = link.opt("fallback")?.toString()
            link.optJSONArray("clicktrackers")?.also {
                val length = it.length()
                for (i in 0 until length) {
                    if (it.isNull(i)) continue
                    it.getString(i).takeIf(String::isNotBlank)?.also(clickTrackers::add)
                }
            }
        }
    }

    private fun extractImage(asset: JSONObject): NativeImageAsset? {
        val image = NativeImageAsset(asset)
        // Images with a blank URL return null, so they never replace the current image.
        if (image.url.isNotBlank()) {
            return image
        }
        return null
    }

    /**
     * This instance's fields win, and only null fields, plus blank data slots, take the other's
     * value. Tracker lists are concatenated with duplicates removed, keeping this instance's order
     * first, so [a,b] merged with [b,c] gives [a,b,c].
     */
    fun mergeFrom(other: NativeAdData) {
        if (linkUrl == null) linkUrl = other.linkUrl
        if (fallbackUrl == null) fallbackUrl = other.fallbackUrl
        if (vastTag == null) vastTag = other.vastTag
        if (privacyUrl == null) privacyUrl = other.privacyUrl
        if (titleText == null) titleText = other.titleText
        if (mainImage == null) mainImage = other.mainImage
        if (iconImage == null) iconImage = other.iconImage
        if (assetsUrl == null) assetsUrl = other.assetsUrl
        for (i in dataValues.indices) {
            if (dataValues[i].isNullOrBlank()) {
                dataValues[i] = other.dataValues[i]
            }
        }
        impressionTrackers = (impressionTrackers + other.impressionTrackers).distinct().toMutableList()
        clickTrackers = (clickTrackers + other.clickTrackers).distinct().toMutableList()
    }
}
