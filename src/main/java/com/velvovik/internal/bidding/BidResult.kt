/*
 * Base class for ad entries that hold a bid. It keeps the price, expiry time, loss reason and
 * extras, and it exposes the shared content request's unit id and markup. failBid turns a
 * validation failure into a penalty, a loss notice and a load failure. findCachedAd and isExpired
 * depend on isAdCached, and subclasses supply requestBid.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.mediation.MediationAdEntry
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal abstract class BidResult(
    data: MediationSourceInfo,
    request: AdRequest2
) : MediationAdEntry(data, request), MediationAdBid {

    var price = 0.0
    protected var expiresAt = 0L
    /**
     * Passed to AdNetwork.getDisplayName in notice logs and restored to 33 at the start of each
     * round.
     */
    internal var lossReason = 33
    private var extrasValue: MediationParameters? = null
    final override fun getExtras(): MediationParameters? = extrasValue
    final override fun setExtras(value: MediationParameters?) {
        extrasValue = value
    }

    /**
     * The listener is held through a WeakReference, so once nothing else references it,
     * getListener returns null.
     */
    private val listenerRef = CallbackRef(null)

    final override fun getUnitId(): String = request.unitId
    final override fun setUnitId(value: String) {
        request.unitId = value
    }

    override fun getCreativeId(): String? = mediationAd?.creativeId
    override fun setCreativeId(value: String?) {
        mediationAd?.creativeId = value
    }

    final override fun getBidResponse(): String? = request.bidResponse

    override fun isExpired(): Boolean = !isAdCached()

    /**
     * Sets a penalty of 2 and sends the loss notice before reporting the load failure with the
     * matching message. An unlisted code gives a generic message that includes the number.
     */
    protected fun failBid(lossNotice: Int) {
        val errorMessage = when (lossNotice) {
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            7 -> "Missing ad markup"
            3 -> "Invalid Bid response"
            else -> "Invalid bid with reason $lossNotice"
        }
        debug("Failed: $errorMessage", Log.DEBUG)
        penalty = 2
        noticeLoss(lossNotice, 0.0, 33)
        onAdLoadFailure(request, AdError(0, errorMessage))
    }

    final override fun findCachedAd(): MediationAd? {
        return if (isAdCached()) this else null
    }

    /**
     * Read from the source config as bid_penalty_sec, and 0 when absent.
     */
    final override fun getPenaltySeconds(): Int {
        return sourceInfo.source.config.getIntParameter("bid_penalty_sec", 0)
    }

    final override fun getListener(): MediationAdListener? = listenerRef.ref?.get() as MediationAdListener?
    final override fun setListener(value: MediationAdListener?) {
        listenerRef.ref = if (value != null) WeakReference(value) else null
    }

    abstract fun requestBid(mainRequest: AdRequest2, auctionId: String, floorPrice: Double)
}
