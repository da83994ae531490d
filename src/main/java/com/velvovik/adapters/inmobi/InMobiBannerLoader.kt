/*
 * Creates an InMobi banner for a mediation banner request, starts loading it and routes every
 * InMobi event through one InMobiBannerListener. The constructor picks one of three load paths,
 * depending on whether the request carries a bid response or is a bid request. For a bid request,
 * loadAdContent later swaps in the content request and finishes the preloaded banner on the main
 * thread.
 */
package com.velvovik.adapters.inmobi

import android.widget.FrameLayout
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.InMobiBanner

internal class InMobiBannerLoader(
    request: MediationBannerAdRequest,
    placementId: Long
) : MediationAdBase(), MediationAdBid, MediationAdLoader {

    override fun getBidResponse() = "Not used"

    private val listener = InMobiBannerListener()
    private val banner: InMobiBanner
    private val container: FrameLayout

    init {
        listener.setAd(this)
        listener.setRequest(request)

        val context = request.context
        banner = InMobiBanner(context, placementId)

        // With auto refresh off, the banner gets new content only when it is loaded again through
        // this class.
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(listener)

        // The banner sits in a FrameLayout sized by the request's adaptive layout. The listener
        // removes it from there when a content load succeeds.
        container = FrameLayout(context)
        container.layoutParams = request.createAdaptiveAdLayout()
        container.addView(banner, request.createAdLayout())

        val bidResponse = request.bidResponse
        // A bid response string is loaded directly as UTF-8 bytes. A bid request only preloads and
        // waits for loadAdContent. Any other request starts a plain load.
        if (bidResponse != null) {
            banner.setExtras(InMobiAdHelper.buildBannerParams(request))
            banner.load(bidResponse.toByteArray(Charsets.UTF_8))
        } else if (request is MediationAdBidRequest) {
            banner.setExtras(InMobiAdHelper.buildBannerParams(request))
            banner.preloadManager.preload()
        } else {
            banner.setExtras(InMobiAdHelper.buildBannerParams(request))
            banner.load()
        }
    }

    override fun loadAdContent(
        request: MediationAdContentRequest, price: Double, code: Int
    ) {
        val banner = banner
        // After this swap, onAdLoadSucceeded answers the content request rather than the original
        // bid request.
        listener.setRequest(request.forBannerAd())

        CASHandler.main {
            loadBanner(banner)
        }
    }

    override fun noticeLoss(reason: Int, price: Double, code: Int) {
    }

    private companion object {
        private fun loadBanner(banner: InMobiBanner) {
            banner.preloadManager.load()
        }
    }
}
