/*
 * Adapts an older BiddingUnit to the auction's BidResult. requestBid passes the auction to the
 * unit with this object as the callback. A win sends a notice and takes the unit's already loaded
 * ad, and a loss sends a loss notice. The source id and the revenue precision are fixed, and the
 * cost per mille is the inherited price.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest2
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdContentRequest

/** An auction unit bidding through an older adapter's BiddingUnit. */
internal class BiddingUnitSource(
    @JvmField val unit: BiddingUnit,
    request: AdRequest2
) : BidResult(request.unit!!, request) {

    override fun requestBid(mainRequest: AdRequest2, auctionId: String, floorPrice: Double) {
        status = 10
        // The unit is given this source's own request, not mainRequest.
        unit.requestBid(request, auctionId, floorPrice, this)
    }

    override fun loadAdContent(request: MediationAdContentRequest, price: Double, network: Int) {
        unit.sendNotice(BidNotice(unit, price, network))
        val loaded = unit.activeAd
        // The win notice always goes out first. With no loaded ad, the load then fails as no fill.
        // A request that is not an AdRequest2 gets no success callback.
        if (loaded == null) request.onFailure(com.cleversolutions.ads.AdError.NO_FILL)
        else (request as? AdRequest2)?.getLoadCallback()?.onAdLoadSuccess(request, loaded)
    }

    override fun noticeLoss(reason: Int, price: Double, network: Int) {
        unit.sendNotice(BidNotice(reason, price, network, unit))
    }

    override fun getSourceName(): String = sourceInfo.source.name
    override fun getSourceId(): Int = sourceInfo.sourceId
    override fun setSourceId(sourceId: Int) {}
    override fun getCostPerMille(): Double = price
    override fun setCostPerMille(cpm: Double) {
        price = cpm
    }
    override fun getRevenuePrecision(): Int = 1
    override fun setRevenuePrecision(precision: Int) {}
    override fun destroy() {
        destroyAd()
    }
}
