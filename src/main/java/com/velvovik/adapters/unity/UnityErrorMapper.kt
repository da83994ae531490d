/*
 * Translates a Unity Ads error into a mediation AdError by matching its numeric code against fixed
 * groups. Any unmatched code falls back to an error that carries only the Unity message.
 */
package com.velvovik.adapters.unity

import com.cleversolutions.ads.AdError
import com.unity3d.ads.UnityAdsError

object UnityErrorMapper {

    // Maps Unity Ads error codes to mediation errors
    fun toAdError(e: UnityAdsError?): AdError {
        // A missing error yields an AdError with code 0.
        if (e == null) return AdError(0)
        return when (e.code) {
            2,
            52005,
            52105 -> AdError.NO_CONNECTION
            52001,
            52002,
            52102,
            52104 -> AdError(10, e.message)
            52100 -> AdError.NO_FILL
            52101 -> AdError.NOT_INITIALIZED
            52200 -> AdError.EXPIRED
            52201 -> AdError(12)
            else -> AdError(e.message)
        }
    }

}
