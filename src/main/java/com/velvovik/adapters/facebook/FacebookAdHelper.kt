package com.velvovik.adapters.facebook

import com.velvovik.mediation.core.MediationAdRequest
import com.cleversolutions.ads.AdError
import com.facebook.ads.AdSettings

internal object FacebookAdHelper {

    /**
     * Marks the audience as mixed when the app is for children (COPPA), before the ad loads.
     */
    fun configure(ad: com.facebook.ads.Ad, request: MediationAdRequest) {
        // Only an explicit true marks a mixed audience. False or null set it to false, on every
        // load, for all later ads.
        AdSettings.setMixedAudience(request.privacy.isAppliesCOPPA() == true)
    }

    /**
     * No fill, network and frequency errors map to the shared errors; any other code keeps the
     * network's message with code 0.
     */
    fun toAdError(error: com.facebook.ads.AdError): AdError {
        return when (error.errorCode) {
            com.facebook.ads.AdError.NO_FILL_ERROR_CODE -> AdError.NO_FILL
            com.facebook.ads.AdError.NETWORK_ERROR_CODE -> AdError.NO_CONNECTION
            com.facebook.ads.AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE -> AdError.REACHED_CAP
            else -> AdError(0, error.errorMessage)
        }
    }
}
