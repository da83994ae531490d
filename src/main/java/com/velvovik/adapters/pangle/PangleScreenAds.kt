package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd

/**
 * A loaded Pangle full-screen ad; its events go to the listener given at show time.
 */
abstract class PangleScreenAd(private val ad: PAGFullScreenAd) : MediationAdBase(), MediationScreenAd,
    PAGAdInteractionListener {

    override fun showScreen(listener: MediationAdListener) {
        // With no Activity, requireUIContext has already reported the show failure, so nothing is
        // shown.
        val activity = listener.requireUIContext(this) ?: return
        // Attached just before show so the show event reaches this ad.
        ad.setAdInteractionListener(this)
        ad.show(activity)
    }

    /**
     * Pangle sends one show event. It is reported both as shown and as an impression, in that
     * order.
     */
    override fun onAdShowed() {
        listener?.let {
            it.onAdShowed(this)
            it.onAdImpression(this)
        }
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    override fun destroy() {
        super.destroy()
        // Detached so Pangle events after destroy reach no one.
        ad.setAdInteractionListener(null)
    }
}

class PangleInterstitialAd(ad: PAGInterstitialAd) : PangleScreenAd(ad)

class PangleAppOpenAd(ad: PAGAppOpenAd) : PangleScreenAd(ad)

/**
 * Only the rewarded ad takes the reward callback; the other screen ads never report a reward.
 */
class PangleRewardedAd(ad: PAGRewardedAd) : PangleScreenAd(ad), PAGRewardedAdInteractionListener {

    override fun onUserEarnedReward() {
        listener?.onUserEarnedReward(this)
    }
}
