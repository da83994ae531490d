package com.velvovik.internal

import org.json.JSONObject

/** An adapter's settings from the server's "adapters" list, keys in lower case. */
internal object AdapterConfigParser {
    @JvmStatic
    fun parse(json: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // Null values are dropped, and keys that differ only in case collapse to one entry.
        for (key in json.keys()) json.opt(key)?.let { map[key.lowercase()] = it }
        return map
    }
}
