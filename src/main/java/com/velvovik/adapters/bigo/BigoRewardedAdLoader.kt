/*
 * Starts a Bigo rewarded video load from its init block, using the unit id, an optional bid and
 * the ext payload, with this loader receiving load callbacks. Loaded ads are wrapped as
 * BigoRewardedAd and delivered through the screen ad request.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class BigoRewardedAdLoader(
    request: MediationScreenAdRequest
) : BigoAdLoader<RewardVideoAd, BigoRewardedAd>(request) {

    init {
        val requestBuilder = RewardVideoAdRequest.Builder()
            .withSlotId(request.unitId)
        // The bid is attached only for a non-null, non-empty bid response.
        if (!request.bidResponse.isNullOrEmpty()) {
            requestBuilder.withBid(request.bidResponse)
        }
        RewardVideoAdLoader.Builder()
            .withAdLoadListener(this)
            .withExt(request.extJson)
            .build()
            .loadAd(requestBuilder.build())
    }

    override fun createMediationAd(ad: RewardVideoAd): BigoRewardedAd {
        return BigoRewardedAd(ad)
    }

    override fun notifySuccess(request: MediationAdUnitRequest, ad: BigoRewardedAd) {
        request.forScreenAd().onSuccess(ad)
    }
}
