package com.velvovik.mediation.bidding

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/** A bid source of an older adapter: it bids for a request and is sent the auction's notices. */
interface BiddingUnit : DebugUnit, MediationAdLoader {
    /** The ad of the won bid, or null. */
    val activeAd: MediationAd?

    /** The last bid, or null. */
    val bid: BidResponse?

    /** Bids for the request; the callback hears the bid (a MediationAdBid) or the failure. */
    fun requestBid(request: MediationAdUnitRequest, auctionId: String, floor: Double, callback: MediationAdLoadCallback)

    /**
     * Receives the win notice (code 0) or loss notice of the auction this unit bid in.
     */
    fun sendNotice(notice: AuctionNotice)
}
