/*
 * Receives InMobi interstitial callbacks and routes them to the mediation layer through two
 * references: the pending request and the current mediation ad. Fetch callbacks try to complete a
 * bidding request, while load callbacks create an InMobiInterstitialAd, apply bid info and make it
 * the current ad. Later display, click and reward events then reach that new ad's listener.
 * Failures report to the pending request and clear both references. Both setters should run before
 * loading starts, since earlier callbacks find null and do nothing.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.adapters.inmobi.InMobiAdHelper.toAdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialListener : InterstitialAdEventListener() {

    /**
     * Starts as the loader and is replaced by the loaded ad on load success.
     */
    private var ad: MediationAd? = null
    /**
     * Null once the request has been answered, which keeps each request from getting two results.
     */
    private var adRequest: MediationScreenAdRequest? = null

    override fun onAdClicked(view: InMobiInterstitial, params: MutableMap<Any?, Any?>) {
        ad?.listener?.onAdClicked(ad!!)
    }

    override fun onAdDismissed(view: InMobiInterstitial) {
        ad?.listener?.onAdDismissed(ad!!)
    }

    override fun onAdDisplayFailed(view: InMobiInterstitial) {
        // Display failure carries no status, so it is reported with code 0.
        ad?.listener?.onAdFailedToShow(ad!!, AdError(0))
    }

    override fun onAdDisplayed(view: InMobiInterstitial, info: AdMetaInfo) {
        // Creative id is refreshed from the display-time meta info before the ad is reported
        // shown.
        ad?.let {
            it.setCreativeId(info.creativeID)
            it.listener?.onAdShowed(it)
        }
    }

    override fun onAdFetchFailed(view: InMobiInterstitial, status: InMobiAdRequestStatus) {
        adRequest?.onFailure(status.toAdError())
        // Clearing both references drops any later events for this ad.
        adRequest = null
        ad = null
    }

    override fun onAdFetchSuccessful(view: InMobiInterstitial, info: AdMetaInfo) {
        // References are cleared only when a bid was completed; for non-bidding requests the
        // request stays pending for onAdLoadSucceeded.
        if (with(InMobiAdHelper) { info.completeBidRequest(ad, adRequest) }) {
            adRequest = null
            ad = null
        }
    }

    override fun onAdImpression(view: InMobiInterstitial) {
        ad?.listener?.onAdImpression(ad!!)
    }

    override fun onAdLoadFailed(view: InMobiInterstitial, status: InMobiAdRequestStatus) {
        // Load failures are treated exactly like fetch failures.
        onAdFetchFailed(view, status)
    }

    override fun onAdLoadSucceeded(view: InMobiInterstitial, info: AdMetaInfo) {
        // Without a pending request the load result is ignored; for bidding, loadAdContent
        // installs a new request before content loads.
        val request = adRequest ?: return
        adRequest = null
        val ad = InMobiInterstitialAd(view)
        with(InMobiAdHelper) { info.applyBidInfo(ad, request) }
        // The qualified name is needed because the local ad shadows the field.
        this@InMobiInterstitialListener.ad = ad
        request.onSuccess(ad)
    }

    override fun onRewardsUnlocked(view: InMobiInterstitial, params: MutableMap<Any?, Any?>) {
        ad?.listener?.onUserEarnedReward(ad!!)
    }

    fun setAd(ad: MediationAd) {
        this.ad = ad
    }

    fun setAdRequest(adRequest: MediationScreenAdRequest) {
        this.adRequest = adRequest
    }
}
