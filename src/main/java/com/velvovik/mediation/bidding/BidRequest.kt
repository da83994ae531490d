package com.velvovik.mediation.bidding

import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import org.json.JSONStringer

/** What a bid request tells of the user and device: the targeting every request carries. */
typealias BidTargeting = MediationTargeting

/**
 * A client-side bid request: a network's adapter answers it with a bid (fetchBid), and may build
 * its network's OpenRTB request from the pieces it writes.
 */
interface BidRequest : MediationAdBidRequest {
    fun getAuctionId(): String

    /** The floor the bid is asked for. */
    val bidFloor: Double get() = floor

    /** The loader already working on this request, if any. */
    val loader: MediationAdLoader? get() = null

    /** Asks the adapter for a bid; by default the loader already working on it. */
    fun fetchBid(adapter: MediationAdapterBase): MediationAdLoader? = loader

    fun getFloorStr(): String

    /**
     * These builders take and return a JSONStringer, so one request body is written by passing a
     * stringer through the calls.
     */
    fun createBody(version: Int): JSONStringer

    fun createImp(placementId: String, displayManager: String?, displayManagerVersion: String?, source: JSONStringer): JSONStringer

    fun endImp(source: JSONStringer): JSONStringer

    fun appendBanner(content: JSONStringer): JSONStringer

    fun appendNativeAd(hasVideo: Boolean, source: JSONStringer): JSONStringer

    fun appendScreenSize(source: JSONStringer): JSONStringer

    fun appendScreenSizeDP(source: JSONStringer): JSONStringer

    fun createApp(id: String, publisherId: String, source: JSONStringer): JSONStringer

    fun createUser(source: JSONStringer, vararg ext: Pair<String, Any?>): JSONStringer
}
