package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/** An entry of the report's debug meta: a mapping file's uuid, or a message. */
@Serializable
class LogEntry(
    val uuid: String? = null,
    val message: String? = null,
)
