/*
 * Adapts one Talmevex SDK load to the mediation loader contract. The SDK calls onAdLoaded or
 * onError on this object, which answers the stored adUnitRequest once and then clears it, so later
 * callbacks are ignored. For a bid request, the ad's bidding price becomes costPerMille and the ad
 * waits in pendingAd. The mediation then calls loadAdContent, which reports the win and delivers
 * the ad, or noticeLoss, which reports the loss and destroys it. A plain request uses its floor as
 * the price and is delivered at once through deliverLoadedAd.
 */
package com.velvovik.adapters.talmevex

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.talmevex.adsdk.api.banner.BannerAd
import com.talmevex.adsdk.api.base.Ad
import com.talmevex.adsdk.api.base.AdLoadCallback
import com.talmevex.adsdk.api.nativead.NativeAd

/**
 * Loads one Talmevex ad. A bid request keeps the ad in pendingAd until the auction outcome
 * arrives, while a plain request hands the ad over at once.
 */
internal class TalmevexAdLoader(
    private var adUnitRequest: MediationAdUnitRequest?
) : MediationAdBase(), MediationAdBid, MediationAdLoader, AdLoadCallback<Ad> {

    override fun getBidResponse(): String = "Not used"

    // Loaded bid ad kept until the auction result arrives
    private var pendingAd: Ad? = null

    /**
     * Wraps native ads in TalmevexNativeAdContent and every other ad in TalmevexScreenAd. It
     * copies this loader's unit id, creative id, price and precision into the wrapper, so it must
     * run after onAdLoaded has set them.
     */
    private fun deliverLoadedAd(ad: Ad, request: MediationAdUnitRequest) {
        if (ad is NativeAd) {
            val content = TalmevexNativeAdContent(ad)
            content.setUnitId(unitId)
            content.setCreativeId(creativeId)
            content.setCostPerMille(costPerMille)
            content.setRevenuePrecision(revenuePrecision)
            val nativeRequest = request.forNativeAd()
            val videoController = ad.getVideoController()
            if (videoController != null) {
                // Muting follows the native request's isStartVideoMuted flag and is skipped when
                // the ad has no video controller.
                videoController.mute(nativeRequest.isStartVideoMuted)
            }
            nativeRequest.onSuccess(content)
        } else {
            val content = TalmevexScreenAd(ad)
            content.setUnitId(unitId)
            content.setCreativeId(creativeId)
            content.setCostPerMille(costPerMille)
            content.setRevenuePrecision(revenuePrecision)
            // Only the requested format decides between the banner and screen callbacks; the ad's
            // own type is not checked here.
            if (request.format.isAdView) {
                request.forBannerAd().onSuccess(content)
            } else {
                request.forScreenAd().onSuccess(content)
            }
        }
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        price: Double,
        networkId: Int
    ) {
        val ad = pendingAd
        // This fails when no bid ad is waiting, for example after noticeLoss, after destroy, or on
        // a second call, because pendingAd is cleared on first use.
        if (ad == null) {
            request.onFailure(AdError("Ad or bid not found"))
            return
        }
        // Clearing pendingAd before delivery hands ownership to the wrapper, so this loader's
        // destroy no longer destroys the delivered ad.
        pendingAd = null
        // Price and network name come from the auction result passed in; the win notice is skipped
        // if the ad carries no bid.
        ad.getBid()?.notifyWin(price, AdNetwork.getDisplayName(networkId))
        deliverLoadedAd(ad, request)
    }

    override fun noticeLoss(
        reason: Int,
        price: Double,
        networkId: Int
    ) {
        val ad = pendingAd ?: return
        pendingAd = null
        ad.getBid()?.notifyLoss(
            price,
            AdNetwork.getDisplayName(networkId),
            reason
        )
        // The losing ad is never delivered, so it is released here.
        ad.destroy()
    }

    override fun destroy() {
        super.destroy()
        // This releases a bid ad that has been neither delivered nor lost; after delivery
        // pendingAd is already null.
        pendingAd?.destroy()
        pendingAd = null
    }

    override fun isExpired(): Boolean {
        // With no pending ad, only the base expiry counts.
        return super.isExpired() || pendingAd?.hasExpired() == true
    }

    override fun onAdLoaded(ad: Ad) {
        // Clearing the request makes any repeated load callback return early.
        val request = adUnitRequest ?: return
        adUnitRequest = null
        this.setCreativeId(ad.getCreativeId())
        setUnitId(request.unitId)
        if (ad is BannerAd) {
            val size = request.forBannerAd().adSize

            // Reject banners larger than the requested size
            val width = ad.getWidth()
            val height = ad.getHeight()
            // Example: for a requested 320x50, a loaded 320x100 fails because 100 > 50, while an
            // equal or smaller size passes.
            if (width > size.width || height > size.height) {
                request.onFailure(
                    AdError(10, "Loaded invalid ad size: ${width}x${height}")
                )
                try {
                    this.destroy()
                } catch (e: Throwable) {
                }
                return
            }
        }
        if (request is MediationAdBidRequest) {
            val bid = ad.getBid()
            // A bid request needs the SDK bid object; without it the request fails and the ad is
            // not kept.
            if (bid == null) {
                request.onFailure(
                    AdError(10, "Not bid ad unit")
                )
                return
            }

            setCostPerMille(bid.getBiddingPrice())
            // The bid path sets revenue precision 1 and the floor path sets 2; deliverLoadedAd
            // copies either value into the content.
            setRevenuePrecision(1)

            pendingAd = ad
            // The loader itself is reported as the bid, and the content follows later through
            // loadAdContent.
            request.onSuccess(this)
        } else {
            // Here the price is the request's floor, not a value read from the ad.
            setCostPerMille(request.floor)
            setRevenuePrecision(2)

            pendingAd = null
            deliverLoadedAd(ad, request)
        }
    }

    override fun onError(error: com.talmevex.adsdk.api.base.AdError) {
        val request = adUnitRequest
        if (request != null) {
            // Nothing is reported if the request was already answered or cleared.
            request.onFailure(error.toCleverAdsError())
        }
        adUnitRequest = null
    }
}
