/*
 * Loads a bidding rewarded ad from a bid response and shows it through the mediation listener.
 * Construction starts the load immediately with this object as the loader callback. The single
 * load result is reported to the stored request, and then the request is dropped. showScreen
 * checks readiness, gets a UI context, attaches this object as the ad listener, shows the ad and
 * reports onAdShowed. Clicks, dismissals, show failures, impressions and rewards are then
 * forwarded. isExpired also treats an ad that is missing or not ready as expired.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest

class IronSourceRewardedAd(
    request: MediationScreenAdRequest,
    bidResponse: String
) : MediationAdBase(),
    MediationScreenAd,
    MediationAdLoader,
    RewardedAdLoaderListener,
    RewardedAdListener {

    // Declared before the load starts so a synchronous load callback is not overwritten
    private var rewardedAd: RewardedAd? = null

    /**
     * Cleared after the first load result, so a repeated callback cannot report twice.
     */
    private var adRequest: MediationScreenAdRequest? = request

    init {
        RewardedAdLoader.loadAd(
            RewardedAdRequest.Builder(
                request.unitId,
                bidResponse
            ).build(), this
        )
    }

    override fun destroy() {
        super.destroy()
        // The field is nulled before the listener is detached and the ad destroyed, so later show
        // or expiry checks treat the ad as gone.
        rewardedAd?.let {
            rewardedAd = null
            it.setListener(null)
            it.destroy()
        }
    }

    override fun isExpired(): Boolean {
        // Before the load finishes, rewardedAd is null, so null != true gives true and the ad
        // counts as expired; a loaded but no-longer-ready ad also counts.
        return super.isExpired() || rewardedAd?.isReadyToShow != true
    }

    override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedAdFailedToShow(
        rewardedAd: RewardedAd,
        error: IronSourceError
    ) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onRewardedAdLoadFailed(error: IronSourceError) {
        // The SDK error goes through IronSourceMapper before it reaches the request.
        adRequest?.onFailure(error.toAdError())
        adRequest = null
    }

    override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
        this.rewardedAd = rewardedAd
        // The creative id is taken from the ad info before onSuccess, so it is already set when
        // success is reported.
        creativeId = rewardedAd.adInfo.adId
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onRewardedAdShown(rewardedAd: RewardedAd) {
        // The SDK's shown event becomes the impression, separate from the onAdShowed that
        // showScreen sends.
        listener?.onAdImpression(this)
    }

    override fun onUserEarnedReward(rewardedAd: RewardedAd) {
        // The reward is forwarded only to the listener set by the show; with no listener it is
        // dropped.
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // A local copy keeps the readiness check and the show on one instance if destroy clears
        // the field meanwhile.
        val rewardedAd = rewardedAd
        if (rewardedAd == null || !rewardedAd.isReadyToShow) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // When no UI context is returned, the method ends without showing and makes no further
        // listener call.
        val activity = listener.requireUIContext(this) ?: return
        rewardedAd.setListener(this)
        rewardedAd.show(activity)
        // Sent as soon as show() returns, before onRewardedAdShown arrives.
        listener.onAdShowed(this)
    }
}
