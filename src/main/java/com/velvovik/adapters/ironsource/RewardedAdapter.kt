/*
 * Wraps a LevelPlay rewarded ad as a mediation screen ad with the same flow as the interstitial
 * adapter. Construction registers the request and starts a load, the first load result settles the
 * pending request once, and later callbacks are forwarded to the mediation listener. The adapter
 * also keeps the latest auction id from load and info-change callbacks and reports earned rewards.
 * Before showing, it passes the CAS user id to LevelPlay when one is set.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.adapters.ironsource.IronSourceMapper.applyAdInfo
import com.velvovik.adapters.ironsource.IronSourceMapper.reportImpression
import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.android.CAS
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

class RewardedAdapter(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationAdLoader, MediationScreenAd,
    LevelPlayRewardedAdListener, LevelPlayImpressionDataListener {

    private val rewardedAd: LevelPlayRewardedAd
    /**
     * Non-null only until the first load result; after that, load callbacks leave the request
     * untouched.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    private var loadedAd: MediationAd? = null
    /**
     * Starts empty and is replaced on every load and info-change callback.
     */
    private var auctionId = ""

    init {
        AdapterRegistry.instance.createAdapter(request)

        // A floor of 0.01 configures a bid floor; a floor of 0.009 or below uses the default
        // constructor.
        rewardedAd = if (request.floor > 0.009) {
            val config = LevelPlayRewardedAd.Config.Builder().setBidFloor(request.floor).build()
            LevelPlayRewardedAd(request.unitId, config)
        } else {
            LevelPlayRewardedAd(request.unitId)
        }
        rewardedAd.setListener(this)
        rewardedAd.setImpressionDataListener(this)
        rewardedAd.loadAd()
    }

    override fun destroy() {
        LevelPlay.removeImpressionDataListener(this)
        super.destroy()
        loadedAd = null
    }

    // region LevelPlay Rewarded Listener

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Recorded before the pending check, so a load callback that arrives after the request is
        // settled still updates it.
        auctionId = adInfo.auctionId

        val request = pendingRequest ?: return
        pendingRequest = null
        loadedAd = AdapterRegistry.instance.applyLoadedAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // pendingRequest is cleared whether or not a request was waiting, and the registry
        // releases the unit before the failure is reported.
        val request = pendingRequest
        if (request != null) {
            AdapterRegistry.instance.releaseAdapter(request.unitId)
            request.onFailure(error.toAdError())
        }
        pendingRequest = null
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        applyAdInfo(adInfo, loadedAd)
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        LevelPlay.removeImpressionDataListener(this)
        listener?.onAdDismissed(this)
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        // Reward amount and name are not passed on; the listener is only told that a reward was
        // earned.
        listener?.onUserEarnedReward(this)
    }

    // endregion

    // region LevelPlay Impression Data Listener

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        reportImpression(impressionData, loadedAd)
    }

    // endregion

    // region MediationScreenAd

    override fun showScreen(listener: MediationAdListener) {
        val activity = listener.requireUIContext(this) ?: return
        // This global impression listener is removed again in onAdClosed or destroy.
        LevelPlay.addImpressionDataListener(this)

        listener.onAdShowed(this)

        // With no user id set, setDynamicUserId is not called.
        val userID = CAS.targetingOptions.userID
        if (userID != null) LevelPlay.setDynamicUserId(userID)

        var placement: String? = null
        // Any Throwable from reading placement is ignored, leaving it null for showAd.
        try {
            placement = listener.placement
        } catch (_: Throwable) {
        }
        rewardedAd.showAd(activity, placement)
    }

    // endregion
}
