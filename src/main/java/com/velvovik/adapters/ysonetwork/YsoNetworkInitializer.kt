package com.velvovik.adapters.ysonetwork

import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YsoNetwork

/**
 * Answers the init request once the SDK reports itself initialized.
 */
internal class YsoNetworkInitializer(private val request: MediationInitAdRequest) : Runnable {

    override fun run() {
        // Checked when run, not when built. An SDK not yet initialized fails the init request.
        if (YsoNetwork.isInitialized()) request.onSuccess()
        else request.onFailure(AdError.NOT_INITIALIZED)
    }
}

/**
 * "No fill" is a no fill; any other SDK message keeps its text with code 0.
 */
internal fun toYsoAdError(message: String): AdError {
    // Matched in any case anywhere in the text, so "Ad: NO FILL" is a no fill too.
    return if (message.contains("No fill", ignoreCase = true)) AdError.NO_FILL else AdError(0, message)
}
