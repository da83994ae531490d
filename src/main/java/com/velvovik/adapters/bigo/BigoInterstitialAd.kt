/*
 * Wraps a loaded Bigo interstitial as a mediation screen ad. Bigo's interaction callbacks are
 * passed on to the listener held by the base class, with closed reported as dismissed and opened
 * as showed.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.InterstitialAd

internal class BigoInterstitialAd(
    private val interstitialAd: InterstitialAd
) : MediationAdBase(), AdInteractionListener, MediationScreenAd {

    override fun destroy() {
        super.destroy()
        interstitialAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || interstitialAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    /**
     * An expired Bigo ad fails with NOT_READY instead of showing. Otherwise this object is set as
     * the interaction listener before show, so Bigo's callbacks reach the handlers above. The
     * activity comes from the listener's context service and may be null.
     */
    override fun showScreen(listener: MediationAdListener) {
        if (interstitialAd.isExpired) {
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.NOT_READY)
        } else {
            interstitialAd.setAdInteractionListener(this)
            interstitialAd.show(listener.contextService.activityOrNull)
        }
    }
}
