/*
 * Creates an InMobi interstitial for a screen request and starts it by request kind. A bid
 * response string is loaded as UTF-8 bytes, a bid request only preloads, and any other request
 * loads normally. The loader also serves as the bid object: it registers itself as the listener's
 * ad, so the fetch callback completes the bid with this instance. Later, loadAdContent swaps in a
 * content request and finishes the preloaded load on the main thread, and the listener reports the
 * resulting interstitial ad.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.InMobiInterstitial

internal class InMobiInterstitialLoader(
    request: MediationScreenAdRequest,
    placeId: Long
) : MediationAdBase(), MediationAdBid, MediationAdLoader {

    private val eventListener = InMobiInterstitialListener()
    private val interstitial: InMobiInterstitial

    init {
        eventListener.setAdRequest(request)
        // Setting this loader as the ad lets completeBidRequest, which needs a MediationAdBid,
        // succeed on fetch.
        eventListener.setAd(this)

        interstitial = InMobiInterstitial(
            request.context,
            placeId,
            eventListener
        )
        // Extras are set before any load call.
        interstitial.setExtras(InMobiAdHelper.buildUnitParams(request))
        val bid = request.bidResponse
        if (bid != null) {
            interstitial.load(bid.toByteArray(Charsets.UTF_8))
        } else if (request is MediationAdBidRequest) {
            // Bidding only preloads here; the content is loaded in loadAdContent
            interstitial.preloadManager.preload()
        } else {
            interstitial.load()
        }
    }

    override fun getBidResponse(): String {
        return "Not used"
    }

    override fun noticeLoss(auctionId: Int, lossPrice: Double, adId: Int) {

    }

    override fun loadAdContent(request: MediationAdContentRequest, auctionId: Double, adId: Int) {
        eventListener.setAdRequest(request.forScreenAd())
        // The result arrives in the listener's onAdLoadSucceeded, which answers the content
        // request set just above.
        CASHandler.main { loadInterstitial(interstitial) }
    }

    companion object {
        private fun loadInterstitial(interstitial: InMobiInterstitial) {
            interstitial.preloadManager.load()
        }
    }
}
