/*
 * Presents a loaded InMobi interstitial as a mediation screen ad. Showing first checks readiness,
 * and when not ready it reports NOT_READY to the given listener instead of calling show.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.inmobi.ads.InMobiInterstitial

internal class InMobiInterstitialAd(view: InMobiInterstitial) : MediationAdBase(), MediationScreenAd {

    private val interstitial = view

    override fun showScreen(listener: MediationAdListener) {
        if (interstitial.isReady) {
            interstitial.show()
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }
}
