/*
 * Describes one configured mediation unit: its AdapterRegistry source, label, raw settings JSON
 * and lvl. When built from JSON, resolveSource maps the id to a registry entry, folding some ids
 * into shared sources and registering unknown ids in AdapterRegistry.sources under its lock.
 * readSettings parses the settings under settingsLock, and key builds format-specific parameter
 * keys from a source name and banner size.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.AdConfigProvider
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize

import org.json.JSONObject

internal class MediationSourceInfo(
    val source: AdapterRegistry,
    override val label: String,
    override val settings: String,
    override val lvl: Int
) : AdConfigProvider(null), MediationInfo {

    /**
     * Net alone when the label is empty, otherwise net and label joined by an underscore, such as
     * X_a.
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    override fun getUnitLabel(): String = label

    private val settingsLock = Any()
    /**
     * Written by parseSettings and cleared by clearSettingsCache, both under settingsLock when
     * reached through readSettings or clearSettingsCache.
     */
    private var parsedSettings: Map<String, Any>? = null

    override val net: String
        get() = source.netOverride ?: source.name

    override val sourceId: Int
        get() = source.sourceId

    /**
     * The label is dropped when flags has bit 2 set; settings are empty and lvl is 0.
     */
    constructor(source: AdapterRegistry, label: String, flags: Int) :
            this(source, if (flags and 2 == 0) label else "", "", 0)

    constructor(json: JSONObject) : this(
        resolveSource(json),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    override fun key(
        sourceName: String,
        formatKey: Int,
        bannerSize: AdSize?,
        useMREC: Boolean,
        useLeaderboard: Boolean
    ): String? {
        val prefix: String?

        when (formatKey) {
            // Banner keys depend on height: above 249 gives an MREC key, a height above 89 with
            // width at least the leaderboard width gives a LEAD key when allowed, above 49 gives
            // the plain banner key, and smaller or missing sizes give null.
            1 -> {
                if (bannerSize == null) return null
                return when {
                    bannerSize.height > 249 -> if (MainAdManager.preferMrec) {
                        "mrec_$sourceName"
                    } else {
                        if (useMREC) "banner_${sourceName}MREC" else "banner_$sourceName"
                    }
                    useLeaderboard && bannerSize.height > 89 && bannerSize.width >= AdSize.LEADERBOARD.width -> {
                        "banner_${sourceName}LEAD"
                    }
                    bannerSize.height > 49 -> "banner_$sourceName"
                    else -> null
                }
            }
            2 -> prefix = "inter_"
            4 -> prefix = "reward_"
            8 -> prefix = "native_"
            64 -> prefix = "appopen_"
            else -> if (formatKey and 8 == 8 &&
                formatKey and 8.inv() == 1
            ) {
                prefix = "banner_native_"
            } else {
                prefix = null
            }
        }

        return prefix?.plus(sourceName)
    }

    /**
     * Parses again on every call; if parsing fails, the previous map or an empty one is used.
     */
    override fun readSettings(): MediationSettings {
        synchronized(settingsLock) {
            parseSettings()
            return MediationSettings(parsedSettings ?: emptyMap())
        }
    }

    override fun toString(): String = identifier

    /** The unit's parameters are its settings from the server (unit ids, app id...). */
    override fun loadParameters() {
        // Malformed settings leave the unit with empty parameters rather than failing.
        parameters = try {
            HashMap(CASUtils.parseJson(settings))
        } catch (e: Exception) {
            HashMap()
        }
    }

    override fun parseSettings() {
        val message = "Invalid json $identifier: $settings"
        try {
            parsedSettings = CASUtils.parseJson(settings)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringUtils.appendChar(message, ' '), AppServices, 6)
        }
    }

    fun clearSettingsCache() = synchronized(settingsLock) {
        parsedSettings = null
    }

    companion object {
        private fun resolveSource(json: JSONObject): AdapterRegistry {
            // A missing id defaults to 1.
            val id = json.optInt("id", 1)
            return when (id) {
                // These ids are folded into fixed shared sources and never registered under their
                // own id.
                14, 44, 53 -> AdapterRegistry.source14
                29, 77 -> AdapterRegistry.source29
                67 -> MediationFactory.findById(2)
                68 -> MediationFactory.findById(26)
                else -> {
                    synchronized(AdapterRegistry.lock) {
                        var source = AdapterRegistry.sources.getOrNull(id)
                        // An unknown id gets a new registry entry, except that a net matched by
                        // MediationFactory is returned directly without being stored.
                        if (source == null) {
                            val net = json.opt("net")?.toString()
                            if (net == "AdMob") {
                                source = AdapterRegistry(30, id, "DSPExchange", null, null)
                            } else {
                                if (net != null) {
                                    val found = MediationFactory.findByNet(net)
                                    if (found != null) {
                                        return found
                                    }
                                }
                                source = AdapterRegistry(32, id, net ?: "Custom", null, null)
                            }
                            // Register the new source at its id
                            if (id >= 0) {
                                val list = AdapterRegistry.sources
                                while (list.size <= id) {
                                    list.add(null)
                                }
                                list[id] = source
                            }
                        }

                        source
                    }
                }
            }
        }
    }
}
