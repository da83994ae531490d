package com.ironsource.adapters.inmobi.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.inmobi.ads.InMobiInterstitial
import com.ironsource.adapters.inmobi.InMobiAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

/**
 * IronSource flow:
 * 1. Publisher requests ad and waits for onAdLoadSuccess callback
 * 2. When ad is loaded, check if ad can be shown by calling isAdAvailable()
 * 3. Show the rewarded ad by calling showAd() on this class
 * 4. When ad is dismissed, send onAdClosed callback
 */
internal class InMobiRewardedAdapter(networkSettings: NetworkSettings) : LevelPlayBaseRewardedVideo<InMobiAdapter>(networkSettings) {

    // region Variables
    private var rewardedAd: InMobiInterstitial? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // endregion

    // region LevelPlay API
    override fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback) {
        // Bidding data comes from the shared network adapter; when it is absent the callback still
        // gets a failure, so the caller is never left waiting.
        networkAdapter?.apply {
            collectBiddingData(biddingDataCallback)
        } ?: run {
            IronLog.INTERNAL.error("Network adapter is null")
            biddingDataCallback.onFailure("Network adapter is null")
        }
    }

    /**
     * Only the reference is dropped; a later isAdAvailable() returns false until the next load.
     */
    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()

        // Clean up the rewarded ad
        rewardedAd = null
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Availability needs both a created ad and the SDK reporting it ready; a load still in
        // progress gives false.
        return rewardedAd != null && rewardedAd?.isReady == true
    }

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        // Retrieve all the parameters for the ad request
        val placementId = adData.getString("placementId")
        IronLog.ADAPTER_API.verbose("placementId = ${placementId ?: ""}")

        // Check if response data exists for bidding flow
        val serverData = adData.serverData
        // Only the bidding flow is supported: without server data the load fails before any InMobi
        // object is created.
        if (serverData.isNullOrEmpty()) {
            val errorDescription = "Missing params - serverData"
            IronLog.INTERNAL.error(errorDescription)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, errorDescription)
            return
        }

        // Ensure the requested data is valid
        val placementLongId = placementId?.toLongOrNull() ?: run {
            val errorDescription = "Missing params - placementId"
            IronLog.INTERNAL.error(errorDescription)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, errorDescription)
            return
        }

        // Creation and load run on the main thread; the placement id and server data are checked
        // here first, so a failed check reports at once on the caller's thread.
        mainHandler.post {
            // Create the InMobi rewarded video ad
            rewardedAd = InMobiInterstitial(
                context.applicationContext,
                placementLongId,
                InMobiRewardedListener(listener)
            )

            // Load the ad with server data
            val context = serverData.toByteArray()
            // The bid response string is passed as bytes to load(); an empty or null string never
            // reaches this point.
            rewardedAd?.load(context)
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()

        if (!isAdAvailable(adData)) {
            IronLog.INTERNAL.error("InMobi rewarded video ad is not ready")
            listener.onAdShowFailed(1000, "InMobi rewarded video ad is not ready")
            return
        }

        // Display the ad
        rewardedAd?.let {
            // show() is posted to the main thread, so availability is checked at call time but
            // display happens later.
            mainHandler.post {
                it.show()
            }
        }
    }
    // endregion
}
