/*
 * Wraps a loaded Unity rewarded ad as a mediation screen ad and adds reward delivery. Construction
 * registers expiry handling, and showScreen starts playback with a default configuration. Unity
 * callbacks become impression, reward, click, dismissal, failure or expiry events on the base
 * listener.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.unity3d.ads.AdExpiredListener
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAdsError

class UnityRewardedAd(
        private val rewardedAd: RewardedAd
) : MediationAdBase(), MediationScreenAd, RewardedShowListener, AdExpiredListener<RewardedAd> {

    init {
        rewardedAd.setOnAdExpired(this)
    }

    override fun showScreen(listener: MediationAdListener): Unit = listener.run {
        val configuration = ShowConfiguration.Builder()
            .build()
        // With no UI context, the method returns without starting playback.
        rewardedAd.show(requireUIContext(this@UnityRewardedAd) ?: return, configuration, this@UnityRewardedAd)
    }

    /**
     * The reward is forwarded separately from onCompleted, which reports a dismissal whatever the
     * finish state.
     */
    override fun onRewarded(rewardedAd: RewardedAd) {
        listener?.onUserEarnedReward(this)
    }

    override fun onStarted(unityAd: RewardedAd) {
        listener?.onAdImpression(this)
    }

    override fun onClicked(unityAd: RewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
        listener?.onAdDismissed(this)
    }

    override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
        listener?.onAdFailedToShow(this, UnityErrorMapper.toAdError(error))
    }

    override fun onAdExpired(ad: RewardedAd) {
        listener?.onAdExpired(this)
    }
}
