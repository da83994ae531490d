package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.BidRequest2
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationSourceInfo

/** A bidder that is not a direct one: its request body goes out plain, not gzipped. */
internal abstract class DisplayIoBidSource(
    data: MediationSourceInfo,
    request: AdRequest2,
    endpoint: String
) : BidRequest2(data, request, endpoint)
