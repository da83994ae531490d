/*
 * Forwards the bid token result to the signal request: a non-null error type fails the request
 * with its description, and otherwise the token is reported as the signal.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoBidTokenListener

internal class MolocoBidTokenCallback(private val signalRequest: MediationAdSignalRequest) : MolocoBidTokenListener {

    override fun onBidTokenResult(bidToken: String, errorType: MolocoAdError.ErrorType?) {
        if (errorType != null) {
            signalRequest.onFailure(AdError(errorType.description))
        } else {
            signalRequest.onSuccess(bidToken)
        }
    }
}
