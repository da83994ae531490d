package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponse2
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/** A win (code 0) or loss notice of an auction, with the winning price and network. */
abstract class AuctionNotice(
    @JvmField val code: Int,
    @JvmField val price: Double,
    @JvmField val sourceId: Int,
) : HttpResponseListener {
    abstract val ad: MediationAd?

    abstract fun response(json: JSONObject?)

    override fun onReceiveHttpResponse(response: HttpResponse2) {
        // The reply's JSON goes to response, whose parameter is nullable, so implementations must
        // accept null.
        response(response.toJsonObject())
    }
}
