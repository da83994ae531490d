/*
 * Collects a Pangle bidding token for one mediation signal request. requestBiddingToken first
 * applies user data, then builds a PAGBiddingRequest from the unit id, the "pag_adx_id" parameter
 * and, for ad-view formats only, a banner size, and passes itself as callback. Pangle's result
 * returns through the two callbacks: a token goes to onSuccess, and an error is mapped by
 * PangleUtils.toAdError.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGBidCallback
import com.bytedance.sdk.openadsdk.api.init.PAGBidError
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.velvovik.mediation.core.MediationAdSignalRequest

class PangleBidTokenCallback(private val request: MediationAdSignalRequest) :
    PAGBidCallback {

    override fun onBiddingTokenCollected(data: String) {
        request.onSuccess(data)
    }

    override fun onBiddingTokenFailed(error: PAGBidError) {
        request.onFailure(PangleUtils.toAdError(error.code, error.message))
    }

    fun requestBiddingToken() {
        PangleUtils.applyUserData(request)

        val signalRequest = PAGBiddingRequest()
        signalRequest.setSlotId(request.unitId)
        signalRequest.setAdxId(request.getStrParameter("pag_adx_id"))
        if (request.format.isAdView()) {
            signalRequest.setBannerSize(PangleUtils.toBannerSize(request.forBannerAd()))
        }

        PAGSdk.getBiddingToken(request.context, signalRequest, this)
    }
}
