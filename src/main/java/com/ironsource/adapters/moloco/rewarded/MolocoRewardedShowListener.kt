/*
 * Forwards Moloco's rewarded-ad show events to one LevelPlay RewardedVideoAdListener. A successful
 * show becomes both opened and show success, hiding becomes closed, clicks are passed on, and
 * onUserRewarded grants the reward. Video start and completion are only logged, so LevelPlay hears
 * nothing of them.
 */
package com.ironsource.adapters.moloco.rewarded

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

/**
 * Bridges Moloco rewarded show callbacks to LevelPlay: a successful show opens the ad, hiding
 * closes it and the reward is passed on.
 */
internal class MolocoRewardedShowListener(
    private val listener: RewardedVideoAdListener
) : RewardedInterstitialAdShowListener {

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Opened is sent before show success, so LevelPlay sees the ad open first.
        listener.onAdOpened()
        listener.onAdShowSuccess()
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        // The code comes from the error's type and the text from the error itself; both are logged
        // and then passed on unchanged.
        val errorCode = molocoAdError.errorType.errorCode
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = %s, errorMessage = %s".format(errorCode, molocoAdError.description))
        listener.onAdShowFailed(errorCode, molocoAdError.description)
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onUserRewarded(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The reward is forwarded here alone, independent of whether completion was reported.
        listener.onAdRewarded()
    }
}
