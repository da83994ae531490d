package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.configs.ConfigSettings

/**
 * Resolves the effective [ConfigSettings] for a given flag state.
 *
 * Resolution rules:
 *  1. Flag **explicitly enabled** → [remoteSettings] when it is enabled and
 *     has a non-blank value, otherwise `null`. The local DSNs are ignored.
 *  2. Flag **not explicitly enabled** → the first non-blank of
 *     [localDsnRelease] and [localDsnDebug], wrapped as an enabled
 *     [ConfigSettings]; `null` when both are blank or unset.
 *
 * A pure function (no I/O, no side effects).
 *
 * @param flagExplicitlyEnabled `true` when the crash reporting flag was explicitly enabled.
 * @param remoteSettings The remote-config payload.
 * @param localDsnRelease The preferred local DSN. `null` or blank means unset.
 * @param localDsnDebug The fallback local DSN. `null` or blank means unset.
 * @return The effective [ConfigSettings], or `null` for disabled.
 */
internal fun resolveConfig(
    flagExplicitlyEnabled: Boolean,
    remoteSettings: ConfigSettings,
    localDsnRelease: String? = null,
    localDsnDebug: String? = null,
): ConfigSettings? =
    if (flagExplicitlyEnabled) {
        // When the flag is on, the remote payload decides everything. A disabled payload or a
        // blank value yields null, even if local DSNs exist.
        remoteSettings.takeIf { it.enabled && it.value.isNotBlank() }
    } else {
        // The release DSN wins whenever it is non-blank. The debug DSN is used only when the
        // release DSN is null, empty or whitespace.
        val localDsn = localDsnRelease?.takeIf { it.isNotBlank() }
            ?: localDsnDebug?.takeIf { it.isNotBlank() }
        // A local DSN is always treated as enabled. No remote enablement check applies on this
        // path.
        localDsn?.let { ConfigSettings(enabled = true, value = it) }
    }
