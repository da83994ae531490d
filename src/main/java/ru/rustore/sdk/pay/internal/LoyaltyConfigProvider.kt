/*
 * Reads the config of the loaded session and reports whether the loyalty feature flag is set. Any
 * state other than Loaded is read as an empty map, so the flag then counts as missing.
 */
package ru.rustore.sdk.pay.internal

import kotlin.collections.emptyMap

internal class LoyaltyConfigProvider(
    private val dataSource: LoyaltyConfigDataSource,
    mapper: LoyaltyConfigMapper,
) {
    fun getLoyaltyConfig() : LoyaltyConfig {
        val configMap = when (val state = dataSource.get()) {
            is SessionEntity.Loaded -> state.config
            else -> emptyMap()
        }
        
        return LoyaltyConfig(featureLoyaltyEnabled = configMap["featureLoyaltyEnabled"].toBoolean())
    }
}
