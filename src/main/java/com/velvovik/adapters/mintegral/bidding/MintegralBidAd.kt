/*
 * Runs one Mintegral bid for a mediation bid request and reports the auction outcome back to
 * Mintegral. The constructor starts the bid with this object as listener, and the first of
 * onSuccessed or onFailed answers the pending request. After the auction, loadAdContent sends a
 * win notice and passes the placement id to the content request, while noticeLoss sends a loss
 * notice. destroy drops both the stored response and any unanswered request.
 */
package com.velvovik.adapters.mintegral.bidding

import com.velvovik.adapters.mintegral.applyWatermark
import com.velvovik.adapters.mintegral.getPlacementId
import com.velvovik.adapters.mintegral.toAdError
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.mbbid.common.BidResponsedEx
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams

class MintegralBidAd(
    request: MediationAdBidRequest,
    bidParams: CommonBidRequestParams,
    private val placementId: String
) : MediationAdBase(), MediationAdBid, MediationAdLoader, BidListennning {

    private val format = request.format
    private val application = request.context
    private var bidResponse: BidResponsed? = null
    /**
     * Held only until the first bid callback. It is cleared there or in destroy, so later or
     * duplicate callbacks are ignored.
     */
    private var pendingRequest: MediationAdBidRequest? = request

    /**
     * The bid starts during construction with this object registered as the listener before bid()
     * is called.
     */
    init {
        val manager = BidManager(bidParams)
        manager.setBidListener(this)
        manager.bid()
    }

    override fun destroy() {
        super.destroy()
        bidResponse = null
        pendingRequest = null
    }

    override fun getBidResponse(): String? {
        // Null until a bid succeeds, and null again after noticeLoss or destroy.
        return bidResponse?.bidToken
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        winnerPrice: Double,
        currencyCode: Int
    ) {
        // If noticeLoss already ran, the response is null and no win notice is sent.
        bidResponse?.sendWinNotice(application)
        // The key is the format's field followed by "_placement", so the content loader receives
        // this adapter's placement id.
        request.setParameter(format.field + "_placement", placementId)
        request.loadAdContent()
    }

    override fun noticeLoss(winnerCode: Int, winnerPrice: Double, winnerNurl: Int) {
        // Code 2 is reported as a won bid that was not shown
        val code = when (winnerCode) {
            2 -> BidLossCode.bidWinButNotShow()
            else -> BidLossCode.bidPriceNotHighest()
        }
        // The response is cleared after the loss notice, so a later loadAdContent sends no win
        // notice.
        bidResponse?.sendLossNotice(application, code)
        bidResponse = null
    }

    override fun onFailed(bidError: String?) {
        pendingRequest?.onFailure(bidError.toAdError())
        pendingRequest = null
    }

    override fun onSuccessed(bidResult: BidResponsed?) {
        val request = pendingRequest ?: return
        pendingRequest = null
        // A success callback without a result is still reported to the request as a failure.
        if (bidResult == null) {
            request.onFailure(AdError(0, "Loaded null bid response"))
            return
        }
        bidResponse = bidResult
        // If converting the price throws, cost per mille falls back to 0.0. For example, a price
        // of 1.5 gives 1.5.
        setCostPerMille(try {
            bidResult.price.toDouble()
        } catch (e: Throwable) {
            0.0
        })
        // The creative id is read only when the response is the extended type.
        if (bidResult is BidResponsedEx) {
            setCreativeId(bidResult.cid)
        }
        revenuePrecision = 1
        request.onSuccess(this)
    }
}
