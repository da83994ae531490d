/*
 * Loads and shows a Mintegral interstitial from a bid response already won in mediation. The
 * constructor builds the bid handler from the request's placement id and unit id, mutes video if
 * the global setting asks, applies the watermark and registers this object as the listener. It
 * then loads directly from the request's bid response. Load callbacks flow through the shared
 * interstitial base, and showScreen reports every failure to the listener instead of throwing.
 */
package com.velvovik.adapters.mintegral.bidding

import com.velvovik.adapters.mintegral.applyWatermark
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.toAdError
import com.velvovik.adapters.mintegral.MintegralInterstitialBase
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBridgeIds

class MintegralBiddingInterstitial(
    request: MediationScreenAdRequest
) : MintegralInterstitialBase(request) {

    private val interstitial = MBBidNewInterstitialHandler(
        request.context,
        request.getPlacementId(),
        request.unitId
    )

    init {
        if (CAS.settings.mutedAdSounds) {
            interstitial.playVideoMute(1)
        }
        request.applyWatermark(interstitial)
        interstitial.setInterstitialVideoListener(this)
        interstitial.loadFromBid(request.bidResponse)
    }

    override fun onResourceLoadSuccess(unitId: MBridgeIds?) {
        // The creative id is stored before the base class handles the load success.
        setCreativeId(interstitial.creativeIdWithUnitId)
        super.onResourceLoadSuccess(unitId)
    }

    override fun showScreen(listener: MediationAdListener) {
        try {
            // Shows only when the handler reports the bid as ready; otherwise the listener gets
            // NOT_READY.
            if (!interstitial.isBidReady) {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
                return
            }
            // The current activity is used when one is available; otherwise the handler's
            // no-argument show is called.
            val activity = listener.contextService.activityOrNull
            if (activity != null) {
                interstitial.showFromBid(activity)
            } else {
                interstitial.showFromBid()
            }
        } catch (error: Throwable) {
            listener.onAdFailedToShow(this, error.message.toAdError())
        }
    }
}
