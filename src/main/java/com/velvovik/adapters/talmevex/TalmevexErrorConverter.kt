/*
 * Translates a Talmevex SDK error into the mediation AdError by its code. Two codes map to shared
 * constants, two groups get fixed codes with the SDK message, and any other code keeps only the
 * message.
 */
package com.velvovik.adapters.talmevex

import com.talmevex.adsdk.api.base.AdError

/**
 * Maps a Talmevex SDK error code to the mediation error.
 */
internal fun AdError.toCleverAdsError(): com.cleversolutions.ads.AdError {
    return when (this.code) {
        708 -> com.cleversolutions.ads.AdError.NO_FILL

        800 -> com.cleversolutions.ads.AdError.EXPIRED

        100, 101, 102, 700, 104, 105, 705, 709 ->
            com.cleversolutions.ads.AdError(
                10,
                this.message
            )

        703 -> com.cleversolutions.ads.AdError(
            2,
            this.message
        )

        else -> com.cleversolutions.ads.AdError(this.message)
    }
}
