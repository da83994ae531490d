/*
 * Wraps a Moloco fullscreen ad as a mediation screen ad. invoke receives the created ad and loads
 * the bid response into it. The first load callback either records the creative id and reports
 * success, or reports a mapped failure, and then drops the request. showScreen plays the stored ad
 * only if it is loaded, and the show, click, hide and reward callbacks are forwarded to the
 * listener inherited from the base class.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal class MolocoFullScreenAdLoader(
    request: MediationScreenAdRequest,
    private val bidResponse: String
) : MediationAdBase(),
    MediationScreenAd,
    MediationAdLoader,
    RewardedInterstitialAdShowListener,
    AdLoad.Listener,
    ((FullscreenAd?, MolocoAdError.AdCreateError?) -> Unit) {

    /**
     * Cleared after the first load outcome or on destroy, so each request is answered at most
     * once.
     */
    private var adRequest: MediationScreenAdRequest? = request
    private var fullscreenAd: FullscreenAd? = null

    override fun invoke(ad: FullscreenAd?, error: MolocoAdError.AdCreateError?) {
        if (ad == null) {
            adRequest?.onFailure(error.createErrorToAdError())
            adRequest = null
            return
        }
        fullscreenAd = ad
        ad.load(bidResponse, this)
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        setCreativeId(molocoAd.creativeId)
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        adRequest?.onFailure(molocoAdError.toAdError())
        adRequest = null
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = fullscreenAd
        // An ad that is missing (never created, or destroyed) or not yet loaded fails at once with
        // NOT_READY, and show is never called.
        if (ad == null || !ad.isLoaded) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        ad.show(this)
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        listener?.onAdFailedToShow(this, molocoAdError.toAdError())
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
    }

    override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
    }

    /**
     * Only the reward grant is forwarded; video start and completion are ignored.
     */
    override fun onUserRewarded(molocoAd: MolocoAd) {
        listener?.onUserEarnedReward(this)
    }

    override fun destroy() {
        super.destroy()
        adRequest = null
        fullscreenAd?.destroy()
        fullscreenAd = null
    }
}
