/*
 * Wraps a loaded Bigo rewarded video as a full-screen mediation ad. showScreen checks expiry,
 * registers this object as the interaction listener and shows the ad on the context's activity.
 * Each Bigo callback is then forwarded to the mediation listener as shown, impression, click,
 * reward, dismissal or show failure.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd

class BigoRewardedAd(
    private val rewardVideoAd: RewardVideoAd
) : MediationAdBase(), RewardAdInteractionListener, MediationScreenAd {

    override fun destroy() {
        super.destroy()
        rewardVideoAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || rewardVideoAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    override fun onAdRewarded() {
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // An expired ad is reported as NOT_READY and is not shown. The interaction listener is
        // attached only on this path, so no Bigo callbacks are forwarded before show.
        if (rewardVideoAd.isExpired) {
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.NOT_READY)
            return
        }
        rewardVideoAd.setAdInteractionListener(this)
        rewardVideoAd.show(listener.contextService.activityOrNull)
    }
}
