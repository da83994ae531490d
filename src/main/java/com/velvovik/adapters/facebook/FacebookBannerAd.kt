/*
 * Adapts a Facebook AdView to a mediation banner. Construction builds the view and starts its
 * load. Facebook listener callbacks forward load results to the pending request and click and
 * impression events to the mediation listener. createView returns the same view every time. The
 * request is kept only until the first load result arrives.
 */
package com.velvovik.adapters.facebook

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

internal class FacebookBannerAd(
    request: MediationBannerAdRequest,
    fbSize: AdSize
) : MediationAdBase(), AdListener, MediationBannerAd, MediationAdLoader {

    /**
     * The adaptive layout params are reused, but the height is replaced by the pixel height of the
     * closest size. The non-null assertion means construction throws if findClosestSize returns
     * null.
     */
    private val adView: AdView = request.createAdaptiveAdLayout().let { param ->
        val cloudSize = request.adSize.findClosestSize()!!
        param.height = cloudSize.heightPixels(request.context)
        AdView(request.context, request.unitId, fbSize).apply {
            layoutParams = param
        }
    }
    private var request: MediationBannerAdRequest? = request

    init {
        adView.run {
            FacebookAdHelper.configure(this, request)
            // The request's bid response is attached to the load config, with this object as the
            // ad listener.
            loadAd(buildLoadAdConfig().withAdListener(this@FacebookBannerAd)
                .withBid(request.bidResponse).build())
        }
    }

    override fun onAdLoaded(ad: Ad) {
        // The request is cleared before onSuccess, so a repeated onAdLoaded or a later onError
        // finds nothing to report to.
        request?.also {
            request = null
            it.onSuccess(this)
        }
    }

    override fun onAdClicked(ad: Ad) {
        listener?.onAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad) {
        listener?.onAdImpression(this)
    }

    override fun onError(ad: Ad, error: AdError) {
        request?.also {
            it.onFailure(FacebookAdHelper.toAdError(error))
            request = null
        }
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View = adView

    override fun destroy() {
        super.destroy()
        // The base destroy runs first, and the view itself is destroyed inside a CASHandler.main
        // block.
        CASHandler.main {
            adView.destroy()
        }
    }

}
