/*
 * Wraps a Facebook FullScreenAd as a mediation screen ad, listening as both an interstitial and a
 * rewarded video listener. Load results reach the pending request once, after which the request is
 * cleared. Display, click, impression, dismiss and reward events go to the mediation listener.
 * showScreen refuses an invalidated ad.
 */
package com.velvovik.adapters.facebook

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.FullScreenAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookInterstitialAd(
    request: MediationScreenAdRequest,
    private val fullScreenAd: FullScreenAd
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, InterstitialAdListener,
    RewardedVideoAdListener {

    private var request: MediationScreenAdRequest? = request

    override fun showScreen(listener: MediationAdListener) {
        // An invalidated ad is reported as EXPIRED to the listener passed in, and show is never
        // called.
        if (fullScreenAd.isAdInvalidated) {
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.EXPIRED)
            return
        }
        fullScreenAd.show()
    }

    override fun onAdLoaded(ad: Ad) {
        request?.also {
            request = null
            it.onSuccess(this)
        }
    }

    override fun onAdClicked(ad: Ad) {
        listener?.onAdClicked(this)
    }

    override fun onInterstitialDismissed(ad: Ad) {
        listener?.onAdDismissed(this)
    }

    override fun onInterstitialDisplayed(ad: Ad) {
        listener?.onAdShowed(this)
    }

    override fun onLoggingImpression(ad: Ad) {
        listener?.onAdImpression(this)
    }

    /**
     * Errors are forwarded only while the load is pending; an error after a successful load is
     * dropped.
     */
    override fun onError(ad: Ad, error: AdError) {
        request?.also {
            it.onFailure(FacebookAdHelper.toAdError(error))
            request = null
        }
    }

    /**
     * Rewarded closing maps to a dismiss, and only the rewarded completion callback grants a
     * reward.
     */
    override fun onRewardedVideoClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedVideoCompleted() {
        listener?.onUserEarnedReward(this)
    }

    override fun destroy() {
        super.destroy()
        CASHandler.main {
            fullScreenAd.destroy()
        }
    }

}
