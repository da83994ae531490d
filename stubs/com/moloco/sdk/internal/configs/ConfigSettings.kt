// Stand-in for the Moloco SDK's config setting: whether it is on, and its value.
package com.moloco.sdk.internal.configs

data class ConfigSettings(val enabled: Boolean, val value: String)
