/*
 * Loads a bidding interstitial from a bid response and shows it through the mediation listener.
 * Construction starts the load at once with this object as the loader callback. The single load
 * result is reported to the stored request, and then the request is dropped. showScreen checks
 * readiness, gets a UI context, attaches this object as the ad listener, shows the ad and reports
 * onAdShowed. Later SDK events are forwarded to the base class listener. destroy detaches the
 * listener and releases the ad.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceMapper.toAdError
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest

class IronSourceInterstitialAd(
    request: MediationScreenAdRequest,
    bidResponse: String
) : MediationAdBase(),
    MediationScreenAd,
    MediationAdLoader,
    InterstitialAdLoaderListener,
    InterstitialAdListener {

    // Declared before the load starts so a synchronous load callback is not overwritten
    private var interstitialAd: InterstitialAd? = null

    /**
     * Cleared after the first load result, so a second load callback reports nothing.
     */
    private var adRequest: MediationScreenAdRequest? = request

    init {
        InterstitialAdLoader.loadAd(
            InterstitialAdRequest.Builder(request.unitId, bidResponse).build(),
            this
        )
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.let {
            // The field is cleared before the listener is removed and the ad destroyed, so a later
            // showScreen sees no ad and reports NOT_READY.
            interstitialAd = null
            it.setListener(null)
            it.destroy()
        }
    }

    override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
        listener?.onAdClicked(this)
    }

    override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
        listener?.onAdDismissed(this)
    }

    override fun onInterstitialAdFailedToShow(
        interstitialAd: InterstitialAd,
        error: IronSourceError
    ) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        // The SDK error goes through IronSourceMapper before it reaches the request.
        adRequest?.onFailure(error.toAdError())
        adRequest = null
    }

    override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
        this.interstitialAd = interstitialAd
        // The creative id comes from the loaded ad's info before success is reported, so it is
        // already set when onSuccess runs.
        creativeId = interstitialAd.adInfo.adId
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
        // The SDK's shown event becomes the impression; onAdShowed is sent separately by
        // showScreen.
        listener?.onAdImpression(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // A local copy keeps the readiness check and the show call on the same instance, even if
        // destroy clears the field in between.
        val interstitialAd = interstitialAd
        if (interstitialAd == null || !interstitialAd.isReadyToShow) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // When no UI context is returned, the method ends without showing and makes no further
        // listener call.
        val activity = listener.requireUIContext(this) ?: return
        interstitialAd.setListener(this)
        interstitialAd.show(activity)
        // Sent as soon as show() returns, without waiting for onInterstitialAdShown.
        listener.onAdShowed(this)
    }
}
