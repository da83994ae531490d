package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.core.MediationAdapterBase

/** Makes the bidding unit of a network unit that bids. */
internal object BidSourceFactory {
    @JvmStatic
    fun selectBidRequest(
        unit: AdRequest2,
        info: MediationSourceInfo,
        adapter: MediationAdapterBase,
        slot: AdapterSlot
    ): BidResult? {
        return null
    }
}
