@file:JvmName("BridgeUtils")

package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/**
 * Converts an exchange error message to a mediation ad error.
 *
 * @param message The error message received from the exchange.
 * @return The corresponding ad error.
 */
fun toAdError(message: String?): AdError {
    // A null message maps to a generic error with code 0.
    if (message == null) return AdError(0)
    return when {
        "No bids" in message -> AdError.NO_FILL
        message.contains("Timeout") -> AdError.TIMEOUT
        "Network Error" in message || "No internet" in message -> AdError.NO_CONNECTION
        else -> AdError(0, message)
    }
}

/**
 * Substitutes the auction loss reason into the loss URL parameter.
 */
fun MediationAdUnitRequest.applyAuctionLoss(auctionLoss: Int) {
    // Only positive loss reasons are applied; zero or less keeps the loss URL unchanged.
    if (auctionLoss > 0) {
        val targetUrl = getStrParameter("cas_loss_url")
        if (targetUrl != null) {
            // Every occurrence of the literal ${AUCTION_LOSS} macro is replaced, for example with
            // 102.
            val auctionLossMacro = "\${AUCTION_LOSS}"
            val newUrl = targetUrl.replace(auctionLossMacro, auctionLoss.toString())
            setParameter("cas_loss_url", newUrl)
        }
    }
}

/**
 * Reports a failure to the mediation service, applying auction loss first if needed.
 *
 * @param error The exchange ad exception containing the error details.
 */
fun MediationAdUnitRequest.reportFailure(error: AdException) {
    // The loss URL is updated before the failure is reported.
    applyAuctionLoss(error.auctionLoss())
    onFailure(toAdError(error.message))
}
