/*
 * Carries an auction outcome, made of code, price and source id, to a bidding unit and logs the
 * network's reply. run or deliver sends the notice only while the unit still holds a bid. HTTP
 * replies, non-JSON bodies and thrown errors all reach response as JSON, and response only logs
 * them.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.http.HttpResponse2
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject

internal class BidNotice(
    code: Int,
    price: Double,
    sourceId: Int,
    @JvmField val winner: BiddingUnit?
) : AuctionNotice(code, price, sourceId), Runnable {

    /**
     * A notice built from a winner always has code 0.
     */
    constructor(
        winner: BiddingUnit,
        price: Double,
        sourceId: Int
    ) : this(0, price, sourceId, winner)

    override val ad: MediationAd?
        get() = winner?.activeAd

    /**
     * A body that is not JSON is replaced by an object holding the error and the HTTP status code.
     */
    override fun onReceiveHttpResponse(response: HttpResponse2) {
        response(response.toJsonObject()
            ?: JSONObject().put("error", response.error.toString()).put("code", response.statusCode)
        )
    }

    /**
     * The reply is only logged at verbose level, tagged with the winner unit.
     */
    override fun response(json: JSONObject?) {
        winner?.apply {
            if (json != null && isDebugLogEnabled(this, Log.VERBOSE)) {
                debug(this, "Notice response: $json", Log.VERBOSE)
            }
        }
    }

    override fun run() {
        winner?.let { deliver(it) }
    }

    /**
     * Sends only while the unit still holds a bid; a thrown error is turned into a JSON error and
     * passed to response.
     */
    fun deliver(unit: BiddingUnit) {
        try {
            if (unit.bid != null) {
                unit.sendNotice(this)
            }
        } catch (e: Throwable) {
            response(JSONObject().put("error", e.toString()))
        }
    }
}
