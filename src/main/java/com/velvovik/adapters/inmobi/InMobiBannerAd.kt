/*
 * Wraps an already loaded InMobi banner as a mediation banner ad, and createView ignores its
 * arguments and returns that same banner on every call.
 */
package com.velvovik.adapters.inmobi

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.inmobi.ads.InMobiBanner

internal class InMobiBannerAd(view: InMobiBanner) : MediationAdBase(), MediationBannerAd {

    private val banner = view

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        return banner
    }
}
