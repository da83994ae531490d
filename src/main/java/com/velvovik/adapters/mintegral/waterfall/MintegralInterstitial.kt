/*
 * Loads and shows a Mintegral interstitial through a regular waterfall request, with no bid
 * response involved. The constructor builds the handler, applies the mute setting and watermark,
 * then posts this object to CASHandler. The listener is attached and the load started only when
 * run executes. showScreen checks readiness, picks the activity when available and turns any
 * exception into a show failure.
 */
package com.velvovik.adapters.mintegral.waterfall

import com.velvovik.adapters.mintegral.applyWatermark
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.toAdError
import com.velvovik.adapters.mintegral.MintegralInterstitialBase
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.MBridgeIds

class MintegralInterstitial(
    request: MediationScreenAdRequest
) : MintegralInterstitialBase(request), Runnable {

    private val interstitial = MBNewInterstitialHandler(
        request.context,
        request.getPlacementId(),
        request.unitId
    )

    init {
        if (CAS.settings.mutedAdSounds) {
            interstitial.playVideoMute(1)
        }
        request.applyWatermark(interstitial)
        // The listener and load are deferred to run through CASHandler instead of running in the
        // constructor.
        CASHandler.post(this)
    }

    override fun onResourceLoadSuccess(unitId: MBridgeIds?) {
        // The creative id is taken from the handler before the base class handles the load
        // success.
        setCreativeId(interstitial.creativeIdWithUnitId)
        super.onResourceLoadSuccess(unitId)
    }

    override fun run() {
        // The listener is set right before load, so load callbacks reach this object.
        interstitial.setInterstitialVideoListener(this)
        interstitial.load()
    }

    override fun showScreen(listener: MediationAdListener) {
        try {
            // Without a ready ad the listener is told NOT_READY and nothing is shown.
            if (!interstitial.isReady) {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
                return
            }
            // The current activity is passed when one is available; otherwise the handler's
            // no-argument show is called.
            val activity = listener.contextService.activityOrNull
            if (activity != null) {
                interstitial.show(activity)
            } else {
                interstitial.show()
            }
        } catch (error: Throwable) {
            listener.onAdFailedToShow(this, error.message.toAdError())
        }
    }
}
