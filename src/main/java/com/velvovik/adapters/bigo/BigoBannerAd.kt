/*
 * Wraps a loaded Bigo banner as a mediation banner. createView sizes the Bigo view from the
 * banner's dp dimensions and registers this object as the interaction listener. After that, Bigo
 * click, error and impression callbacks are forwarded to the mediation listener, while open and
 * close events are ignored.
 */
package com.velvovik.adapters.bigo

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd

class BigoBannerAd(
    private val bannerAd: BannerAd
) : MediationAdBase(), AdInteractionListener, MediationBannerAd {

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // adView() is asserted non-null, so a null view throws NullPointerException.
        val view = bannerAd.adView()!!
        view.layoutParams = request.createAdaptiveAdLayout().apply {
            // Width and height come from the loaded banner's dp size converted to pixels,
            // replacing the values of the adaptive layout.
            width = AdSize.dp2px(request.context, bannerAd.width)
            height = AdSize.dp2px(request.context, bannerAd.height)
        }
        bannerAd.setAdInteractionListener(this)
        return view
    }

    override fun destroy() {
        super.destroy()
        bannerAd.destroy()
    }

    /**
     * The ad counts as expired if either the base or the Bigo banner reports expiry.
     */
    override fun isExpired(): Boolean {
        return super.isExpired() || bannerAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
    }

    override fun onAdError(error: AdError) {
        // Bigo errors arriving after load are reported as show failures, mapped through
        // toCASError.
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
    }
}
