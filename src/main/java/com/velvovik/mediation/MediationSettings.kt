package com.velvovik.mediation

/** A network's settings from the server, read by key. */
class MediationSettings(val map: Map<String, Any>) {
    operator fun get(key: String): Any? = map[key]

    /**
     * Any value becomes its text; for example, the number 3 gives "3".
     */
    fun getString(key: String): String? = map[key]?.toString()

    /**
     * A number or numeric text, e.g. 5 or "5", gives 5. The number 5.5 gives 5, but the text "5.5"
     * or a missing key gives defaultValue.
     */
    fun getInt(key: String, defaultValue: Int): Int =
        (map[key] as? Number)?.toInt() ?: map[key]?.toString()?.toIntOrNull() ?: defaultValue
}
