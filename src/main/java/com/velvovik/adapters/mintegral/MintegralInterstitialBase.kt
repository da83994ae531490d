/*
 * Maps Mintegral interstitial listener callbacks onto a mediation request and listener. The
 * request is resolved only when the ad's resources finish loading, not when the campaign arrives,
 * and it is cleared after the first result. Later callbacks go to the listener. The class starts
 * no load itself.
 */
package com.velvovik.adapters.mintegral

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

abstract class MintegralInterstitialBase(request: MediationScreenAdRequest) :
    MediationAdBase(), MediationScreenAd, MediationAdLoader, NewInterstitialListener {

    private var request: MediationScreenAdRequest? = request

    /**
     * Success is not reported here; it waits for onResourceLoadSuccess.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds) {

    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        request?.onSuccess(this)
        request = null
    }

    override fun onResourceLoadFail(ids: MBridgeIds, s: String) {
        request?.onFailure(s.toAdError())
        request = null
    }

    override fun onAdShow(ids: MBridgeIds) {
        listener?.onAdImpression(this)
    }

    override fun onShowFail(ids: MBridgeIds, s: String) {
        listener?.onAdFailedToShow(this, s.toAdError())
    }

    override fun onAdClicked(ids: MBridgeIds) {
        listener?.onAdClicked(this)
    }

    override fun onVideoComplete(ids: MBridgeIds) {

    }

    override fun onEndcardShow(ids: MBridgeIds) {

    }

    /**
     * Dismissal is reported without looking at the reward info.
     */
    override fun onAdClose(ids: MBridgeIds, info: RewardInfo) {
        listener?.onAdDismissed(this)
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds, info: RewardInfo) {

    }
}
