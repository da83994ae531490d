/*
 * Adapts a Unity banner to the mediation banner contract by acting as its own load listener,
 * keeping the loaded BannerAd and relaying show, click, impression and expiry events to the base
 * listener. The request is answered once in onAdLoaded, and from then on createView can hand out
 * the banner's view until destroy clears it.
 */
package com.velvovik.adapters.unity

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.unity3d.ads.AdExpiredListener
import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.LoadListener
import com.unity3d.ads.UnityAdsError

class UnityBannerAd(request: MediationBannerAdRequest)
    : MediationAdBase(), MediationBannerAd, MediationAdLoader, BannerShowListener, LoadListener<BannerAd>, AdExpiredListener<BannerAd> {

    private var bannerAd: BannerAd? = null
    private var bannerRequest: MediationBannerAdRequest? = request

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View? {
        // This requires a successful onAdLoaded and no destroy since then, or the !! throws
        // NullPointerException.
        val view = bannerAd!!.view
        view.layoutParams = request.createAdaptiveAdLayout()
        return view
    }

    override fun destroy() {
        super.destroy()
        bannerAd = null
        bannerRequest = null
    }

    override fun onClicked(banner: BannerAd) {
        listener?.onAdClicked(this)
    }

    override fun onFailedToShow(banner: BannerAd, error: UnityAdsError) {
        listener?.onAdFailedToShow(this, UnityErrorMapper.toAdError(error))
    }

    override fun onImpression(banner: BannerAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdExpired(ad: BannerAd) {
        listener?.onAdExpired(this)
    }

    override fun onAdLoaded(bannerAd: BannerAd?, e: UnityAdsError?) {
        // Clearing the request makes the load result one-shot, so a repeat callback or one that
        // arrives after destroy is ignored.
        val bannerRequest = bannerRequest ?: return
        this.bannerRequest = null

        if (bannerAd != null) {
            this.bannerAd = bannerAd
            // Expiry handling is registered before the request is answered, so an expiry after
            // success still reaches the listener.
            bannerAd.setOnAdExpired(this)
            bannerRequest.onSuccess(this)
        } else {
            bannerRequest.onFailure(UnityErrorMapper.toAdError(e))
        }
    }
}
