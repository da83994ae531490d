/*
 * Fetches a bidding token from the ad SDK for a signal request, then passes the token to the
 * request's success callback or wraps the SDK error message as a failure with code 0.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds

internal class VungleBiddingSignal(private val request: MediationAdSignalRequest) :
    BidTokenCallback {

    fun requestBiddingToken() {
        VungleAds.getBiddingToken(request.context, this)
    }

    override fun onBidTokenCollected(bidToken: String) {
        request.onSuccess(bidToken)
    }

    override fun onBidTokenError(errorMessage: String) {
        request.onFailure(AdError(0, errorMessage))
    }
}
