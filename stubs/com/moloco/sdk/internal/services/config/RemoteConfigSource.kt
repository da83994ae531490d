// Stand-in for the Moloco SDK's remote config: values by key from the map it is given.
package com.moloco.sdk.internal.services.config

interface RemoteConfigSource {
    fun getString(key: String): String?

    fun getBoolean(key: String): Boolean = getString(key)?.trim()?.toBoolean() ?: false
}
