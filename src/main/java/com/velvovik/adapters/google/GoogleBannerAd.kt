package com.velvovik.adapters.google

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.google.android.gms.ads.AdView

/** A loaded Google banner; its loader's listener reports the view's events. */
internal class GoogleBannerAd(private val adView: AdView) : MediationAdBase(), MediationBannerAd {

    /**
     * This always returns the one loaded AdView. After destroy, that view is destroyed too.
     */
    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View = adView

    override fun destroy() {
        super.destroy()
        adView.destroy()
    }
}
