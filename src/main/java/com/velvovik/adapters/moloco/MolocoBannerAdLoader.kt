/*
 * Adapts a Moloco banner to the mediation banner interface. invoke receives the created Banner,
 * sizes it from the request and loads the bid response into it. The first AdLoad callback reports
 * success or a mapped failure to the request and then clears it, so later callbacks report
 * nothing. After success, createView hands out that same Banner with this object as its show
 * listener, and its show callbacks go to the listener inherited from the base class.
 */
package com.velvovik.adapters.moloco

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoBannerAdLoader(
    request: MediationBannerAdRequest,
    private val bidResponse: String
) : MediationAdBase(),
    MediationBannerAd,
    MediationAdLoader,
    AdLoad.Listener,
    BannerAdShowListener,
    ((Banner?, MolocoAdError.AdCreateError?) -> Unit) {

    /**
     * Held only until the load result is reported; it becomes null after success, failure or
     * destroy.
     */
    private var adRequest: MediationBannerAdRequest? = request
    private var banner: Banner? = null

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Valid only after invoke has stored the Banner and the load has succeeded.
        val banner = this.banner!!
        banner.setAdShowListener(this)
        return banner
    }

    override fun destroy() {
        super.destroy()
        adRequest = null
        banner?.destroy()
        banner = null
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        setCreativeId(molocoAd.creativeId)
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        adRequest?.onFailure(molocoAdError.toAdError())
        adRequest = null
    }

    override fun invoke(banner: Banner?, error: MolocoAdError.AdCreateError?) {
        // If the request was already answered or destroyed, the created banner is ignored and
        // nothing is loaded.
        val request = adRequest ?: return
        if (banner == null) {
            adRequest = null
            request.onFailure(error.createErrorToAdError())
            return
        }
        this.banner = banner
        // Layout is set before load so the view takes the adaptive size from the request.
        banner.layoutParams = request.createAdaptiveAdLayout()
        banner.load(bidResponse, this)
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        listener?.onAdFailedToShow(this, molocoAdError.toAdError())
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
    }
}
