/*
 * Translates ad SDK error codes into mediation AdError values, so that both the native loader and
 * the native content report failures in the same form.
 */
package com.velvovik.adapters.vungle

import com.cleversolutions.ads.AdError
import com.vungle.ads.VungleError

/**
 * The first group keeps the SDK message under code 10, and any code not listed falls back to code
 * 0 with the SDK message.
 */
internal fun VungleError.toAdError(): AdError {
    return when (code) {
        2,
        201,
        207,
        222,
        500,
        30001 -> AdError(10, errorMessage)

        6 -> AdError.NOT_INITIALIZED
        210 -> AdError.NOT_READY
        212,
        10001,
        10002 -> AdError.NO_FILL

        217 -> AdError.TIMEOUT

        304,
        307 -> AdError.EXPIRED

        else -> AdError(0, errorMessage)
    }
}
