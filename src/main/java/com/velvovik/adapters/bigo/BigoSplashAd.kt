package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.SplashAd
import sg.bigo.ads.api.SplashAdInteractionListener

/**
 * Wraps a Bigo splash ad; dismissal is reported on close, however the splash ended.
 */
class BigoSplashAd(
    private val ad: SplashAd
) : MediationAdBase(), MediationScreenAd, SplashAdInteractionListener {

    override fun destroy() {
        super.destroy()
        ad.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || ad.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    /**
     * A splash closes whether it was skipped or played to the end, so dismissal is reported once,
     * from here.
     */
    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdFinished() {
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    /**
     * A skip is followed by onAdClosed, which reports the dismissal.
     */
    override fun onAdSkipped() {
    }

    override fun showScreen(listener: MediationAdListener) {
        // Checking expiry first avoids showing a stale ad; the listener is attached only to an ad
        // still valid.
        if (ad.isExpired) {
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.NOT_READY)
            return
        }
        ad.setAdInteractionListener(this)
        ad.show(listener.contextService.activityOrNull)
    }
}
