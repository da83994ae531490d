/*
 * Runs a Moloco rewarded interstitial inside the LevelPlay rewarded video flow. Bidding data comes
 * from the shared network adapter. loadAd checks the ad unit id and the server bid payload, then
 * creates a Moloco ad, stores it and loads it with that payload. showAd shows the ad once Moloco
 * reports it loaded, and destroyAd releases it. All of these methods share the single rewardedAd
 * field, so a new load replaces the previous reference.
 */
package com.ironsource.adapters.moloco.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.ironsource.adapters.moloco.MolocoAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

internal class MolocoRewardedAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseRewardedVideo<MolocoAdapter>(networkSettings) {
    /**
     * Set as soon as Moloco creates the ad and before loading finishes, so a non-null value alone
     * does not mean the ad can be shown.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Main-looper handler that destroyAd uses to run teardown on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        val adapter = getNetworkAdapter()
        // Without the network adapter no bidding data can be produced, so the callback gets a
        // failure rather than no answer.
        if (adapter == null) {
            val error = "Adapter is not available"
            IronLog.INTERNAL.error(error)
            biddingDataCallback.onFailure(error)
            return
        }
        adapter.collectBiddingData(context, biddingDataCallback)
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()

        // Destroy and clear run in one posted task, so the field is cleared only after the ad it
        // held has been destroyed.
        mainHandler.post {
            rewardedAd?.destroy()
            rewardedAd = null
        }
    }

    /**
     * True only when an ad exists and Moloco reports it loaded; a null field gives false.
     */
    override fun isAdAvailable(adData: AdData): Boolean =
        rewardedAd?.isLoaded() == true

    override fun loadAd(
        adData: AdData,
        context: Context,
        listener: RewardedVideoAdListener
    ) {
        val adUnitIdKey = "adUnitId"
        // Validate adUnitId
        val adUnitId = adData.getString(adUnitIdKey)
        IronLog.ADAPTER_API.verbose("$adUnitIdKey = ${adUnitId ?: ""}")

        if (adUnitId.isNullOrEmpty()) {
            IronLog.INTERNAL.error("Missing params - $adUnitIdKey")
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                "Missing params - $adUnitIdKey",
            )
            return
        }

        val adm = adData.getServerData()

        // The server data is the payload later passed to ad.load, so a load without it fails early
        // with the same code 1002 as a missing ad unit id.
        if (adm.isNullOrEmpty()) {
            IronLog.INTERNAL.error("serverData is empty")

            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                "serverData is empty",
            )
            return
        }

        Moloco.createRewardedInterstitial(
            mediationInfo = MolocoAdapter.mediationInfo,
            adUnitId = adUnitId,
        ) { ad: RewardedInterstitialAd?, molocoAdError: MolocoAdError.AdCreateError? ->
            if (molocoAdError != null) {
                IronLog.ADAPTER_CALLBACK.error(
                    "errorCode = ${molocoAdError.errorCode}, errorMessage = ${molocoAdError.description}",
                )
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    molocoAdError.errorCode,
                    molocoAdError.description,
                )
            } else if (ad != null) {
                // Stored before loading so isAdAvailable and destroyAd can reach it; readiness is
                // reported later through MolocoRewardedLoadListener.
                rewardedAd = ad
                ad.load(
                    adm,
                    MolocoRewardedLoadListener(listener),
                )
            } else {
                // Neither an ad nor an error came back, which is reported as an internal failure
                // with code 1000.
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1000,
                    "invalid configuration",
                )
            }
        }
    }

    override fun showAd(
        adData: AdData,
        activity: Activity,
        listener: RewardedVideoAdListener
    ) {
        IronLog.ADAPTER_API.verbose()

        // This check rejects both a missing ad and one still loading with code 1001.
        if (!isAdAvailable(adData)) {
            listener.onAdShowFailed(
                1001,
                "Ad not available",
            )
            return
        }

        rewardedAd?.show(MolocoRewardedShowListener(listener))
    }
}
