package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.core.MediationAdBase
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Passes a shown full-screen Google ad's events, paid value and reward to the CAS listener of
 * [ad]; with a [wrapper], the revenue of the core ad it carries is applied.
 */
internal class RewardedEventListener(
    private val ad: MediationAdBase,
    private val wrapper: GoogleAdBridge?
) : FullScreenContentCallback(), OnPaidEventListener, OnUserEarnedRewardListener {

    /**
     * When the ad has no listener, these events are dropped.
     */
    override fun onAdShowedFullScreenContent() {
        ad.listener?.onAdShowed(ad)
    }

    override fun onAdImpression() {
        // Impressions and paid values go through GoogleAdHelper with the wrapper; the other events
        // go straight to the ad's listener.
        GoogleAdHelper.trackImpression(ad, wrapper)
    }

    override fun onPaidEvent(value: AdValue) {
        GoogleAdHelper.applyAdValue(ad, value, wrapper)
    }

    override fun onAdClicked() {
        ad.listener?.onAdClicked(ad)
    }

    override fun onAdDismissedFullScreenContent() {
        ad.listener?.onAdDismissed(ad)
    }

    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
        // Google's error code and message are passed on unchanged.
        ad.listener?.onAdFailedToShow(ad, AdError(error.code, error.message))
    }

    override fun onUserEarnedReward(reward: RewardItem) {
        // The reward is reported without the item's type or amount.
        ad.listener?.onUserEarnedReward(ad)
    }
}
