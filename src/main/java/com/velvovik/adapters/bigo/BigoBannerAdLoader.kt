/*
 * Starts a Bigo banner load as soon as the loader is constructed. The init block builds the banner
 * request from the unit id, the size and an optional bid, then loads it with this loader as the
 * load listener. createMediationAd and notifySuccess wrap a loaded BannerAd and deliver it through
 * the banner request.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BigoBannerAdLoader(
    request: MediationBannerAdRequest
) : BigoAdLoader<BannerAd, BigoBannerAd>(request) {

    init {
        val requestBuilder = BannerAdRequest.Builder()
            .withSlotId(request.unitId)
        // adSizeId 2 requests only a medium rectangle. A value of 1 selects leaderboard, and any
        // other value selects the standard banner.
        if (request.adSizeId == 2) {
            requestBuilder.withAdSizes(AdSize.MEDIUM_RECTANGLE)
        } else {
            val size =
                if (request.adSizeId == 1) AdSize.LEADERBOARD
                else AdSize.BANNER
            requestBuilder.run {
                // Adaptive or inline sizes offer Bigo an adaptive size for the requested width,
                // with the fixed size as a second choice.
                if (request.adSize.isAdaptive || request.adSize.isInline) {
                    this.withAdSizes(
                        AdSize.getAdaptiveAdSize(
                            request.context,
                            request.adSize.width
                        ), size
                    )
                } else {
                    withAdSizes(size)
                }
            }
        }
        // A bid is attached only when the bid response is non-null and non-empty.
        if (!request.bidResponse.isNullOrEmpty()) {
            requestBuilder.withBid(request.bidResponse)
        }
        // The load starts inside init, using extJson as the ext payload.
        BannerAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(request.extJson)
            .build()
            .loadAd(requestBuilder.build())
    }

    override fun createMediationAd(ad: BannerAd): BigoBannerAd {
        return BigoBannerAd(ad)
    }

    override fun notifySuccess(request: MediationAdUnitRequest, ad: BigoBannerAd) {
        request.forBannerAd().onSuccess(ad)
    }
}
