package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.core.MediationParameters

/** One network unit of the mediation's configuration. */
interface MediationInfo : MediationParameters {
    val identifier: String
    val label: String
    val net: String
    val sourceId: Int
    /** The network's settings from the server, a JSON object as text. */
    val settings: String
    val lvl: Int

    /** The key of the network's unit id in the settings for a format flag, e.g. "inter_AppLovin". */
    fun key(sourceName: String, formatKey: Int, bannerSize: AdSize?, useMREC: Boolean, useLeaderboard: Boolean): String?

    fun readSettings(): MediationSettings

    fun parseSettings()
}
