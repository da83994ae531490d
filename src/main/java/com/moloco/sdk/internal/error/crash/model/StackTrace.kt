package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The frames of one thread or exception, outermost call first as given. */
@Serializable
internal class StackTrace(
    val frames: List<StackFrame>,
)

/** One stack frame; [inApp] marks the SDK's own code. */
@Serializable
internal class StackFrame(
    val function: String? = null,
    val module: String? = null,
    val filename: String? = null,
    val lineno: Int? = null,
    @SerialName("native") val nativeCode: Boolean? = null,
    @SerialName("in_app") val inApp: Boolean = false,
)
