package com.velvovik.adapters.exchange.rendering.bidding

import org.json.JSONObject

/**
 * A winning exchange bid: its markup (HTML, or VAST XML for video), creative id and size in dp.
 * A size of 0 means the bid did not give one.
 */
class AdBid(json: JSONObject) {
    val adm: String = json.optString("adm")
    /**
     * A missing or empty "crid" becomes null rather than "".
     */
    val creativeId: String? = json.optString("crid").ifEmpty { null }
    var width: Int = json.optInt("w")
    var height: Int = json.optInt("h")

    /**
     * Any markup containing "<VAST" is treated as video; the match is case-sensitive.
     */
    val isVast: Boolean
        get() = adm.contains("<VAST")
}
