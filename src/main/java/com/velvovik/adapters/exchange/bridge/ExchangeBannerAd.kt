/*
 * Wraps a bid that has already been fetched as a mediation banner. The constructor sizes an
 * ExchangeAdView from the bid, or from the requested size when the bid has none. loadAdUI then
 * starts rendering, and the bid listener callbacks report the outcome to the pending banner
 * request. The request is held in bannerRequest and cleared after success or failure, so later
 * load callbacks are ignored.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.api.rendering.ExchangeAdView
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.AdBid
import com.velvovik.adapters.exchange.rendering.bidding.ExchangeBidListener
import com.velvovik.adapters.exchange.rendering.utils.helpers.SizeHelper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class ExchangeBannerAd(
    request: MediationBannerAdRequest,
    private val bid: AdBid
) : MediationAdBase(), MediationBannerAd, MediationAdLoaderUI, ExchangeBidListener {

    private val configuration = AdConfiguration()
    private val adView: ExchangeAdView = ExchangeAdView(request.context, configuration)
    private var bannerRequest: MediationBannerAdRequest? = request

    init {
        // A 0x0 bid counts as unsized and takes the requested size, so a 0x0 bid on a 320x50
        // request becomes 320x50. The fallback needs both sides to be zero, so a 0x50 bid is kept
        // as it is.
        if (bid.width == 0 && bid.height == 0) {
            bid.width = request.adSize.width
            bid.height = request.adSize.height
        }
        val screenContext = request.context
        // The layout params get the bid size converted to pixels, while configuration.adSize keeps
        // the unconverted values.
        adView.layoutParams = ViewGroup.LayoutParams(
            SizeHelper.toPx(bid.width, screenContext),
            SizeHelper.toPx(bid.height, screenContext)
        )
        configuration.adSize = Size(bid.width, bid.height)
        configuration.setAdType(AdType.BANNER)
    }

    override fun onImpression() = Unit

    override fun onLoadSuccess() {
        bannerRequest?.onSuccess(this)
        bannerRequest = null
    }

    override fun onPause() = Unit

    override fun onClick() {
        listener?.onAdClicked(this)
    }

    /**
     * A failure is reported only while a request is pending, and clearing it means a second
     * failure or a late success is dropped.
     */
    override fun onLoadFailed(exception: AdException) {
        bannerRequest?.also {
            it.reportFailure(exception)
            bannerRequest = null
        }
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        overrideImpressionHandling(adView)
        return adView
    }

    override fun destroy() {
        super.destroy()
        adView.destroy()
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        // Replaces any earlier pending request, so the result of this load goes to this request's
        // banner form.
        bannerRequest = request.forBannerAd()
        request.uiContext?.also { adView.setActivityForVideo(it) }

        // Passing this object as the bid listener routes the outcome into onLoadSuccess or
        // onLoadFailed.
        adView.loadAd(bid, this, null)
    }

}
