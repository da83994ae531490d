/*
 * Backs a fullscreen ad with an exchange bid. The constructor sets the rewarded flag from the
 * request format, chooses VAST or interstitial type from the bid, and copies the mute preference.
 * loadAdUI stores the request and loads the bid into an InterstitialView, and the load callbacks
 * then complete that request once. showScreen binds the renderer to the activity, copies the
 * playback settings and shows the view. Its callbacks forward impression, click and reward events
 * to the listener.
 */
package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.rendering.InterstitialView
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.AdBid
import com.velvovik.adapters.exchange.rendering.bidding.AdBidListener
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat

internal class ExchangeScreenAd(
    request: MediationScreenAdRequest,
    private val bid: AdBid
) : MediationAdBase(), MediationScreenAd, MediationAdLoaderUI, AdBidListener {

    private val interstitialView = InterstitialView(request.context)
    private val configuration = AdConfiguration()
    private var pendingRequest: MediationScreenAdRequest? = null

    init {
        configuration.setRewarded(request.format == AdFormat.REWARDED)
        configuration.setAdType(if(bid.isVast) AdType.VAST else AdType.INTERSTITIAL)
        @Suppress("DEPRECATION")
        configuration.startVideoMuted = request.isStartVideoMuted
    }

    override fun destroy() {
        super.destroy()
        interstitialView.destroy()
    }

    /**
     * The pending request is stored before loading so that the load callbacks can complete it.
     * Clearing it afterwards ensures only one result is reported.
     */
    override fun loadAdUI(request: MediationAdUnitRequest) {
        pendingRequest = request.forScreenAd()
        interstitialView.setInterstitialViewListener(this)
        interstitialView.setPubBackGroundOpacity(1f)
        interstitialView.load(configuration, bid)
    }

    /**
     * If no UI context is available, nothing is shown. Playback settings are copied before
     * showing, and VAST bids use the overload that takes the configuration.
     */
    override fun showScreen(listener: MediationAdListener) {
        val activity = listener.requireUIContext(this) ?: return
        interstitialView.renderer.bind(activity)
        interstitialView.settingsHolder.playbackSettings().apply {
            vastEnabled = bid.isVast
            @Suppress("DEPRECATION")
            startVideoMuted = configuration.startVideoMuted
        }

        if (bid.isVast) {
            interstitialView.show(activity, configuration)
        } else {
            interstitialView.show(activity)
        }
    }

    override fun onImpression(view: InterstitialView) {
        listener?.onAdImpression(this)
    }

    override fun onClick(view: InterstitialView) {
        listener?.onAdClicked(this)
    }

    override fun onPlayerReady(view: InterstitialView) {

    }

    /**
     * In this class dismissal is reported only here, right after the reward.
     */
    override fun onReward(view: InterstitialView) {
        listener?.onUserEarnedReward(this)
        listener?.onAdDismissed(this)
    }

    override fun onAdReady(view: InterstitialView) {

    }

    override fun onLoadSuccess(view: InterstitialView, details: AdDetails) {
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    /**
     * reportFailure first substitutes the error's auction loss into cas_loss_url, then maps the
     * message to an AdError.
     */
    override fun onLoadFailed(view: InterstitialView, error: AdException) {
        pendingRequest?.reportFailure(error)
        pendingRequest = null
    }
}
