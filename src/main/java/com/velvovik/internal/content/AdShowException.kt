/*
 * Error with code 0 whose string form appends the full stack trace of the wrapped cause.
 */
package com.velvovik.internal.content

import android.util.Log
import com.cleversolutions.ads.AdError

internal class AdShowException(
    title: String,
    val cause: Throwable
) : AdError(0, title) {
    override fun toString(): String {
        return "$message\nCause: ${Log.getStackTraceString(cause)}"
    }
}
