/*
 * Adapts the ad SDK's reward video callbacks to the mediation layer. A load success or failure
 * completes the pending request once, and show-time events go to the current listener.
 */
package com.velvovik.adapters.mintegral

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

abstract class MintegralRewardVideoBase(
    request: MediationScreenAdRequest
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, RewardVideoListener {

    /**
     * Cleared after the first load result, so later load callbacks report nothing.
     */
    private var request: MediationScreenAdRequest? = request

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        request?.onSuccess(this)
        request = null
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {
        request?.onFailure(error.toAdError())
        request = null
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        listener?.onAdClicked(this)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        listener?.onAdImpression(this)
    }

    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    /**
     * The reward is granted only when the close info reports a complete view, and it is sent
     * before the dismissal; with no listener, nothing is reported.
     */
    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        val listener = listener ?: return
        if (info?.isCompleteView == true) {
            listener.onUserEarnedReward(this)
        }
        listener.onAdDismissed(this)
    }

    override fun onLoadSuccess(ids: MBridgeIds?) {
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }
}
