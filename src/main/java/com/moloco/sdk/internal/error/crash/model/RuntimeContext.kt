/*
 * Serializable runtime description with a non-null name and an optional version.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
class RuntimeContext(
    val name: String = DEFAULT_NAME,
    val version: String? = null
){
    companion object {
        /**
         * Default for name when it is not passed or is missing from decoded input.
         */
        const val DEFAULT_NAME = "ART"
    }
}
