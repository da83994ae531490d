/*
 * Serializable wrapper that puts a list of LogEntry values under the key images.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
class DebugMeta(
    val images: List<LogEntry>
)
