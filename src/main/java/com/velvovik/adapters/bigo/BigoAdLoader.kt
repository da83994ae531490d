/*
 * Adapts the Bigo SDK's load callbacks to the mediation loader contract, for both waterfall and
 * bidding requests. A subclass starts a Bigo load in its constructor with itself as the listener.
 * Then onAdLoaded or onError answers the stored request once and clears it, so a later callback is
 * dropped and a late ad is destroyed. For a bidding request, the wrapped ad is held with its bid
 * and price until the mediation layer calls loadAdContent to report a win and hand over the ad, or
 * noticeLoss to report a loss. Subclasses supply the ad wrapper and the typed success delivery.
 */
package com.velvovik.adapters.bigo

import android.util.Log
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdLoadListener

abstract class BigoAdLoader<A : Ad, M : MediationAd>(request: MediationAdUnitRequest) : MediationAdBase(),
    AdLoadListener, MediationAdBid, MediationAdLoader {

    /**
     * Holds the pending request until the first load callback; null afterwards marks the load as
     * answered.
     */
    private var request: MediationAdUnitRequest? = request

    /**
     * Bid object of the loaded Bigo ad, set only for bidding requests and required by both the win
     * and loss notices.
     */
    private var bid: AdBid? = null

    private var bidPayload: String? = null

    /**
     * Wrapped ad kept for bidding until loadAdContent delivers it; it also decides isExpired.
     */
    private var loadedAd: M? = null

    // Maps a CAS network id to the name reported to Bigo
    private fun mapNetworkName(network: Int): String? {
        return when (network) {
            5 -> "Applovin"
            14 -> "ironSource"
            1 -> "Liftoff"
            // This id sends a null network name with win and loss notices; ids not listed fall
            // back to the display name from AdNetwork.
            32 -> null
            else -> AdNetwork.getDisplayName(network)
        }
    }

    /**
     * Dropping the bid and wrapped ad stops later win or loss notices and makes isExpired report
     * true.
     */
    override fun destroy() {
        super.destroy()
        bid = null
        loadedAd = null
    }

    final override fun getBidResponse(): String? {
        return bidPayload
    }

    final override fun isExpired(): Boolean {
        // A missing wrapped ad counts as expired, because null != false is true, so a waterfall
        // loader or a destroyed one is always expired.
        return super.isExpired() || loadedAd?.isExpired != false
    }

    /**
     * Called when this bid wins: reports the price and network name to Bigo, then hands the held
     * ad to the content request. It fails with code 0 if no bid was stored or the wrapped ad is
     * gone.
     */
    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, network: Int) {
        val bidAd = bid
        if (bidAd == null) {
            request.onFailure(AdError(0, "Bid client is null"))
            return
        }
        val bidRequest = loadedAd
        if (bidRequest == null) {
            request.onFailure(AdError(0, "Bid Ad is null"))
            return
        }
        bidAd.notifyWin(price, mapNetworkName(network))
        notifySuccess(request, bidRequest)
    }

    final override fun noticeLoss(reason: Int, price: Double, network: Int) {
        val bidAd = bid
        if (bidAd == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }
        // Maps the CAS loss reason to the Bigo loss reason
        val lossReason = when (reason) {
            // For example reason 102 is sent as 101, and a reason not listed, such as 0, is sent
            // as 1.
            100 -> 100
            101,
            102,
            103 -> 101
            else -> 1
        }
        bidAd.notifyLoss(price, mapNetworkName(network), lossReason)
    }

    /**
     * Wraps the loaded Bigo ad in the mediation ad for this format.
     */
    abstract fun createMediationAd(ad: A): M

    abstract fun notifySuccess(request: MediationAdUnitRequest, ad: M)

    /**
     * The request is taken and cleared first, so a second callback, or one after onError, finds
     * null and only destroys the ad, ignoring any failure of that destroy.
     */
    final override fun onAdLoaded(ad: Ad) {
        val currentRequest = request
        request = null
        if (currentRequest == null) {
            try {
                ad.destroy()
            } catch (_: Throwable) {
            }
            return
        }
        val isBidding = currentRequest is MediationAdBidRequest
        if (isBidding) {
            // A bidding request needs a price from the ad's bid; without one the ad is destroyed
            // and the request fails with code 10.
            val price = ad.bid?.price ?: let {
                try {
                    ad.destroy()
                } catch (e: Throwable) {
                    currentRequest.debug("Destroy ad failed " + Log.getStackTraceString(e), Log.WARN)
                }
                (currentRequest as MediationAdBidRequest).onFailure(
                    AdError(
                        10,
                        "Not bidding placement"
                    )
                )
                return
            }
            bidPayload = "Not used"
            // Keeps the bid for the later win or loss notice and publishes its price as this
            // loader's cost per mille.
            bid = ad.bid
            revenuePrecision = 1
            costPerMille = price
        }
        @Suppress("UNCHECKED_CAST")
        val mediationAd = createMediationAd(ad as A)
        creativeId = ad.creativeId
        mediationAd.creativeId = creativeId
        // Bidding requests get this loader as the bid and the ad waits for loadAdContent;
        // waterfall requests receive the ad right away.
        if (isBidding) {
            loadedAd = mediationAd
            mediationAd.revenuePrecision = revenuePrecision
            mediationAd.costPerMille = costPerMille
            (currentRequest as MediationAdBidRequest).onSuccess(this)
        } else {
            notifySuccess(currentRequest, mediationAd)
        }
    }

    /**
     * Reports the error, converted by toCASError, to the pending request if there is one, and
     * clears it so a later onAdLoaded only destroys its ad.
     */
    final override fun onError(error: sg.bigo.ads.api.AdError) {
        val currentRequest = request
        if (currentRequest != null) {
            currentRequest.onFailure(error.toCASError())
        }
        request = null
    }
}
