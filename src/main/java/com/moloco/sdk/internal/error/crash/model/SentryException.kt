/*
 * Serializable exception record where only type is required, the other fields default to null, and
 * threadId is written under the key thread_id.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
internal class SentryException(
    val type: String,
    val module: String? = null,
    val value: String? = null,
    @SerialName("thread_id")
    val threadId: Long? = null,
    val mechanism: SentryMechanism? = null,
    val stacktrace: StackTrace? = null,
)
