/*
 * Serializable OS description; apiLevel is keyed as api_level, and every field but name may be
 * null.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OsContext(
    val name: String = DEFAULT_NAME,
    val version: String? = null,
    val build: String? = null,
    @SerialName("api_level") val apiLevel: Int? = null
){
    companion object {
        /**
         * Default for name when it is neither passed nor present in decoded input.
         */
        const val DEFAULT_NAME = "Android"
    }
}
