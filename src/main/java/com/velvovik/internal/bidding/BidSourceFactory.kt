package com.velvovik.internal.bidding

import com.velvovik.internal.bidding.source.BidSourceIronSource
import com.velvovik.internal.bidding.source.BidSourceUnity
import com.velvovik.internal.bidding.source.KidozBidRequest
import com.velvovik.internal.bidding.source.MaticooBidRequest
import com.velvovik.internal.bidding.source.OpenRtbBidRequest
import com.velvovik.internal.bidding.source.PubMaticBidder
import com.velvovik.internal.bidding.source.VungleBidder
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdSourceId

/**
 * Makes the bidding unit of a network unit that bids: the network's server-side OpenRTB bidder,
 * chosen by its network id, else the client-side bid of an adapter that bids on the device, or
 * null when there is neither or the unit is not for bidding.
 */
internal object BidSourceFactory {
    @JvmStatic
    fun selectBidRequest(
        unit: AdRequest2,
        info: MediationSourceInfo,
        adapter: MediationAdapterBase,
        slot: AdapterSlot
    ): BidResult? {
        // Only a unit the configuration marks for bidding (its label ends in "Bid") bids; the
        // others stay in the waterfall.
        if (!info.label.endsWith("Bid")) return null
        // Each server-side bidder is built with the adapter's settings.
        val config = adapter.config
        // Source ids are matched exactly. A network not listed here falls to the on-device branch.
        return when (info.sourceId) {
            AdSourceId.LIFTOFF_MONETIZE -> VungleBidder(info, unit, config)
            // Prado bids through the same request class as Kidoz.
            AdSourceId.KIDOZ, AdSourceId.PRADO -> KidozBidRequest(info, unit, config)
            AdSourceId.INMOBI -> BidSourceUnity(info, unit, config)
            AdSourceId.HYPRMX -> BidSourceIronSource(info, unit, config)
            AdSourceId.BIGO -> OpenRtbBidRequest(info, unit, config)
            AdSourceId.MATICOO -> MaticooBidRequest(info, unit, config)
            AdSourceId.PUBMATIC -> PubMaticBidder(info, unit, config)
            // A network that bids on the device answers through its adapter's fetchAdBid.
            else -> if (adapter is MediationRtbAdapter) BidAdUnit(info, unit) else null
        }
    }
}
