/*
 * Internal serializable wrapper that puts a list of SentryException values under the key values.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class ExceptionValues(
    val values: List<SentryException>
)
