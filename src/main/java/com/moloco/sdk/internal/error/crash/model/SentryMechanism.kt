/*
 * Serializable pair of a mechanism type and a handled flag, with the companion holding two
 * predefined type strings that callers can pass.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class SentryMechanism(
    val type: String,
    val handled: Boolean,
) {
    companion object {
        const val HANDLER_TYPE_UNCAUGHT = "UncaughtExceptionHandler"
        const val HANDLER_TYPE_APP_EXIT = "AppExitInfo"
    }
}
