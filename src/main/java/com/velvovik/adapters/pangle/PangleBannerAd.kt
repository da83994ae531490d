package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

/**
 * A loaded Pangle banner; the view is sized by the request's adaptive layout.
 */
class PangleBannerAd(private val ad: PAGBannerAd) : MediationAdBase(), MediationBannerAd,
    PAGAdInteractionListener {

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        // Attached only when the view is made, so Pangle's banner events arrive after the view
        // exists.
        ad.setAdInteractionListener(this)
        return ad.getBannerView().apply { layoutParams = request.createAdaptiveAdLayout() }
    }

    /**
     * Pangle's show of the banner counts as its impression.
     */
    override fun onAdShowed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    /**
     * A banner has no dismiss to report.
     */
    override fun onAdDismissed() {
    }

    override fun destroy() {
        super.destroy()
        // The base state is cleared first, then the Pangle banner is released.
        ad.destroy()
    }
}
