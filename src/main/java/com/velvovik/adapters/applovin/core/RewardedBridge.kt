/*
 * Relays a rewarded mediation ad's events to a MAX rewarded adapter listener and holds back the
 * reward. onUserEarnedReward only sets a flag; onAdDismissed then sends the reward from
 * CoreAdapterManager ahead of the hidden event. Each new load clears the flag, so a reward never
 * carries over to the next ad.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

internal class RewardedBridge(floor: Double) : BaseBridge(AdFormat.REWARDED, floor) {

    var listener: MaxRewardedAdapterListener? = null

    // The reward is reported to MAX only when the ad is hidden
    private var rewardGranted = false

    override fun onAdClicked(ad: MediationAd) {
        listener?.onRewardedAdClicked()
    }

    override fun onAdDismissed(ad: MediationAd) {
        // With no listener, neither the reward nor the hidden event is sent, and the flag stays
        // set until the next load.
        val listener = listener ?: return
        if (rewardGranted) {
            listener.onUserRewarded(CoreAdapterManager.getReward())
        }
        listener.onRewardedAdHidden()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onRewardedAdDisplayed(createExtras(ad))
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        super.onAdLoadSuccess(request, ad)
        rewardGranted = false
        listener?.onRewardedAdLoaded(createExtras(ad))
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardGranted = true
    }

    override fun reset() {
        super.reset()
        listener = null
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onRewardedAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle?) {
        listener?.onRewardedAdDisplayFailed(error, bundle)
    }

}
