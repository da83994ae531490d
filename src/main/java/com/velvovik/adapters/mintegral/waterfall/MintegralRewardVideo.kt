/*
 * Loads and shows a Mintegral rewarded video through a regular waterfall request, without a bid
 * response. The constructor creates the handler, applies the mute setting and watermark, then
 * posts this object to CASHandler. When run executes, it registers the listener and starts the
 * load. showScreen checks readiness, uses the current activity when present and reports any
 * exception as a show failure.
 */
package com.velvovik.adapters.mintegral.waterfall

import com.velvovik.adapters.mintegral.applyWatermark
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.toAdError
import com.velvovik.adapters.mintegral.MintegralRewardVideoBase
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds

class MintegralRewardVideo(
    request: MediationScreenAdRequest
) : MintegralRewardVideoBase(request), Runnable {

    private val rewardVideo = MBRewardVideoHandler(
        request.context,
        request.getPlacementId(),
        request.unitId
    )

    init {
        if (CAS.settings.mutedAdSounds) {
            rewardVideo.playVideoMute(1)
        }
        request.applyWatermark(rewardVideo)
        // Setting the listener and starting the load are deferred to run, queued through
        // CASHandler.
        CASHandler.post(this)
    }

    override fun onVideoLoadSuccess(unitId: MBridgeIds?) {
        // The creative id is stored before the base class handles the video load success.
        setCreativeId(rewardVideo.creativeIdWithUnitId)
        super.onVideoLoadSuccess(unitId)
    }

    override fun run() {
        // The listener is registered immediately before load so every load callback arrives here.
        rewardVideo.setRewardVideoListener(this)
        rewardVideo.load()
    }

    override fun showScreen(listener: MediationAdListener) {
        try {
            // A not-ready video makes the listener receive NOT_READY and stops the show.
            if (!rewardVideo.isReady) {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
                return
            }
            // The current activity is used when available; otherwise the handler's no-argument
            // show is called.
            val activity = listener.contextService.activityOrNull
            if (activity != null) {
                rewardVideo.show(activity)
            } else {
                rewardVideo.show()
            }
        } catch (error: Throwable) {
            listener.onAdFailedToShow(this, error.message.toAdError())
        }
    }
}
