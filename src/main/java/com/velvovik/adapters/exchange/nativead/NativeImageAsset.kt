package com.velvovik.adapters.exchange.nativead

import org.json.JSONObject

/** An image asset of a native bid: url, size in pixels (height null when not given) and type (1 main, else icon). */
internal class NativeImageAsset(json: JSONObject) {
    val url: String = json.optString("url")
    val width: Int = json.optInt("w")
    /**
     * A missing "h" gives null, while a missing "w" gives 0.
     */
    val height: Int? = if (json.has("h")) json.optInt("h") else null
    /**
     * A missing type is -1, so the asset counts as an icon, not main.
     */
    val type: Int = json.optInt("type", -1)
}
