/*
 * Stores mediation parameters in a lazily loaded map whose keys are lowercased, and reads them as
 * strings, numbers or booleans. Loading, reads, writes and removals are all serialized on lock,
 * and loadParameters runs only when the map is still null.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters

internal abstract class AdConfigProvider(
    @JvmField var parameters: HashMap<String, Any>?,
) : MediationParameters {

    @JvmField
    val lock = Any()

    open fun loadParameters() {}

    final override fun getStrParameter(key: String): String? {
        return getParameter(key)?.toString()
    }

    /**
     * Strings are parsed as doubles and then truncated, so "2.7" gives 2. A value that cannot be
     * parsed gives the default.
     */
    final override fun getIntParameter(key: String, defaultValue: Int): Int {
        return when (val value = getParameter(key)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * A missing or negative value gives null, 0 gives false and any other positive value gives
     * true.
     */
    fun getBoolParameter(key: String): Boolean? {
        val intValue = getIntParameter(key, -1)
        return if (intValue < 0) null else intValue != 0
    }

    final override fun getLongParameter(key: String, defaultValue: Long): Long {
        return when (val value = getParameter(key)) {
            is Long -> value
            is Number -> value.toLong()
            is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
            else -> defaultValue
        }
    }

    override fun getParameter(key: String): Any? {
        return synchronized(lock) {
            if (parameters == null) loadParameters()
            parameters?.get(key.lowercase())
        }
    }

    /**
     * A null value removes the key without loading the map. A non-null value loads the map first
     * and creates an empty one if loading leaves it null.
     */
    final override fun setParameter(key: String, value: Any?) {
        val name = key.lowercase()
        synchronized(lock) {
            if (value != null) {
                if (parameters == null) loadParameters()
                if (parameters == null)
                    parameters = HashMap()
                parameters?.put(name, value)
            } else parameters?.remove(name)
        }
    }

    final override fun isCoreUnit(): Boolean {
        return unitLabel.run { startsWith("Core") || endsWith("Core") }
    }

    /**
     * Returns the map's own key view rather than a copy, or an empty set when nothing could be
     * loaded.
     */
    override fun getParameterKeys(): Set<String> {
        synchronized(lock) {
            if (parameters == null)
                loadParameters()
            return parameters?.keys ?: emptySet()
        }
    }

    /**
     * Unlike the getters, this never triggers loadParameters.
     */
    fun removeParameter(key: String): Any? {
        synchronized(lock) {
            return parameters?.remove(key.lowercase())
        }
    }
}
