/*
 * Loads and shows a Mintegral rewarded video from a bid response already won in mediation. The
 * constructor creates the bid handler with the request's placement id and unit id, mutes it if the
 * global setting asks, applies the watermark and sets this object as the listener before loading
 * from the request's bid response. Load and reward callbacks go through the shared rewarded base,
 * and showScreen routes all failures to the listener.
 */
package com.velvovik.adapters.mintegral.bidding

import com.velvovik.adapters.mintegral.applyWatermark
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.toAdError
import com.velvovik.adapters.mintegral.MintegralRewardVideoBase
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds

class MintegralBiddingRewardVideo(
    request: MediationScreenAdRequest
) : MintegralRewardVideoBase(request) {

    private val rewardVideo = MBBidRewardVideoHandler(
        request.context,
        request.getPlacementId(),
        request.unitId
    )

    init {
        if (CAS.settings.mutedAdSounds) {
            rewardVideo.playVideoMute(1)
        }
        request.applyWatermark(rewardVideo)
        rewardVideo.setRewardVideoListener(this)
        rewardVideo.loadFromBid(request.bidResponse)
    }

    override fun onVideoLoadSuccess(unitId: MBridgeIds?) {
        // The creative id is recorded before the base class processes the load success.
        setCreativeId(rewardVideo.creativeIdWithUnitId)
        super.onVideoLoadSuccess(unitId)
    }

    override fun showScreen(listener: MediationAdListener) {
        try {
            // If the bid is not ready, the listener gets NOT_READY and nothing is shown.
            if (!rewardVideo.isBidReady) {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
                return
            }
            // The handler shows with the current activity when one exists and falls back to its
            // no-argument show otherwise.
            val activity = listener.contextService.activityOrNull
            if (activity != null) {
                rewardVideo.showFromBid(activity)
            } else {
                rewardVideo.showFromBid()
            }
        } catch (error: Throwable) {
            listener.onAdFailedToShow(this, error.message.toAdError())
        }
    }
}
