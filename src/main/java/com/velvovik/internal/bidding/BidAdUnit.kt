/*
 * Wraps one bidding source as an auction entry whose reported CPM is always its request floor.
 * requestBid starts a bid through the unit's own BidRequestImpl, with this unit as load callback.
 * onAdLoadSuccess turns the bid's price into the floor and sets a five-minute expiry. The
 * controller later either loads the bid through loadAdContent or sends a loss notice through
 * noticeLoss. Both paths share price, lossReason, state and expiresAt. Both end in reset, which
 * clears the floor, bid response and expiry before the base reset.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.AdShowException
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

/**
 * Each unit builds its own BidRequestImpl, copying unit id, unit and adapter from the main request
 * and attaching that request without starting it; requestBid starts it later.
 */
internal open class BidAdUnit(data: MediationSourceInfo, request: AdRequest2) :
    BidResult(data, BidRequestImpl(request.format, request.casId).also {
        it.unitId = request.unitId
        it.unit = request.unit
        it.adapter = request.adapter

        // Initialize request here. But don't run it.
        it.setMainRequest(request)
    }) {

    // Name and id come from the loaded ad while one is held, otherwise from the configured source.
    override fun getSourceName(): String = ad?.sourceName ?: sourceInfo.source.name
    override fun getSourceId(): Int = ad?.sourceId ?: sourceInfo.sourceId
    // The setters for source id and CPM ignore their values: the CPM reported is request.floor,
    // which onAdLoadSuccess sets from the bid and reset sets to 0.
    override fun setSourceId(sourceId: Int) {}
    override fun getCostPerMille(): Double = request.floor
    override fun setCostPerMille(cpm: Double) {}
    override fun destroy() = reset()

    /** The auction hands on this unit, not the network's bid: its content loads through loadAdContent. */
    override fun getAd(): MediationAd? = if (ad != null) this else null

    // Reports 0 while no ad is held.
    final override fun getRevenuePrecision(): Int {
        return ad?.revenuePrecision ?: 0
    }

    // A bid counts as cached only while the base class reports one and expiresAt is 0 or still
    // ahead; 0 means no expiry is set.
    final override fun isAdCached(): Boolean {
        if (super.isAdCached()) {
            val expires = expiresAt
            if (expires == 0L || expires > System.currentTimeMillis()) {
                return true
            }

            // Expire bid inside
            ad?.apply {
                // On an expired bid the listener hears onAdExpired and a MediationAdBid gets a
                // loss notice with code 102; any failure but AssertionError is only logged, so the
                // check still returns false.
                listener?.onAdExpired(this)
                if (this is MediationAdBid) {
                    try {
                        noticeLoss(102, price, lossReason)
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(this@BidAdUnit, "Notice loss on expire "
                                + Log.getStackTraceString(e), Log.ERROR)
                    }
                }
                reset()
            }
        }
        return false
    }

    // Loads the content of the chosen bid; request must be an AdRequest2, as the cast below
    // requires. A released unit, or one without an ad, fails the request at once.
    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, sourceId: Int) {
        val ad = ad
        if (isReleased() || ad == null) {
            request.onFailure(AdError(0, "Operation Load ad Content not applied"))
            return
        }

        state = 10
        // The clearing price only rises: the higher of the held price and the caller's price is
        // kept, with the caller's sourceId stored in lossReason.
        if (this.price < price) {
            this.price = price
            lossReason = sourceId
        }

        // Without a known clearing price the bid is valued below its floor.
        if (this.price < 0.0001) {
            // For example, floor 2.0 with no known price gives a clearing price of 1.6.
            this.price = this.request.floor * 0.8
        }
        if (isDebugLogEnabled(this, Log.DEBUG)) {
            val sourceName = ad.sourceName
            val message = "Won notice \$${CASUtils.toDollars(this.request.floor)}" +
                    ", clearing price \$${CASUtils.toDollars(this.price)}" +
                    " from ${AdapterRegistry.findAdapter(lossReason).name}"
            debug(this, "$sourceName: $message", Log.DEBUG)
        }

        // The ad is taken off the unit; only a MediationSingleAd is put back, with state 11, and
        // every other ad is dropped by the reset at the end.
        expiresAt = 0L
        var keepAd = false
        this.ad = null

        if (ad is MediationSingleAd) {
            state = 11
            this.ad = ad
            keepAd = true
        }

        // The request is pointed at this source before the ad reports load results into it.
        val adRequest = request as AdRequest2
        adRequest.unit = sourceInfo
        if (ad is MediationAdBid) {
            // load_timeout is read in seconds, default 50, so 50000 ms; any earlier job on the
            // request is cancelled before the request is posted to run after that delay.
            val loadTimeoutMillis =
                sourceInfo.source.settings.getIntParameter("load_timeout", 50) * 1000
            adRequest.cancelJob()
            CASHandler.post(loadTimeoutMillis, adRequest)
            // An exception while starting the load resets the unit, reports the error through
            // notifyError and fails the request, returning before the final reset.
            try {
                (ad as? MediationAdLoader)?.let { loader ->
                    adRequest.getLoadCallback()?.onAdLoadBegin(request, loader)
                }
                ad.loadAdContent(request, this.price, lossReason)
            } catch (e: Throwable) {
                reset()
                val loadError = AdShowException("Load ad content exception", e)
                notifyError(loadError, false)
                request.onFailure(loadError)
                return
            }
        } else {
            // An ad that is not a MediationAdBid is handed to the request as loaded, with no
            // further load step.
            adRequest.onAdLoaded(ad, null)
        }
        if (!keepAd) reset()
    }

    // Only a held MediationAdBid gets a loss notice, and the block then calls reset; any other ad
    // makes this a no-op.
    final override fun noticeLoss(sourceId: Int, price: Double, lossReason: Int) {
        (ad as? MediationAdBid)?.apply {
            if (isReleased()) {
                debug(this@BidAdUnit, "Operation Notice Loss not applied", Log.DEBUG)
                return
            }
            // As in loadAdContent, only a higher price replaces the stored clearing price and its
            // lossReason.
            if (this@BidAdUnit.price < price) {
                this@BidAdUnit.price = price
                this@BidAdUnit.lossReason = lossReason
            }
            // A code of 100 or above leaves an unexpired bid untouched, unless its source id is
            // 74; a bid with expiresAt 0 is noticed anyway.
            if (sourceId >= 100) {
                // A bid that has not expired yet stays cached
                val expires = expiresAt
                if (expires != 0L
                    && expires >= System.currentTimeMillis()
                    && this@BidAdUnit.sourceInfo.source.id != 74
                ) return
            }

            if (isDebugLogEnabled(this@BidAdUnit, Log.DEBUG)) {
                val won = AdapterRegistry.findAdapter(this@BidAdUnit.lossReason).name +
                        ":\$${CASUtils.toDollars(this@BidAdUnit.price)}"
                debug(this@BidAdUnit, sourceName + ": " +
                        "Loss notice reason $sourceId, won $won", Log.DEBUG)
            }
            // The network receives the stored highest price and lossReason, not the arguments;
            // failures other than AssertionError are only logged.
            try {
                noticeLoss(sourceId, this@BidAdUnit.price, this@BidAdUnit.lossReason)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(this@BidAdUnit, "Loss notice " +
                        Log.getStackTraceString(e), Log.ERROR)
            }
            reset()
        }
    }

    // The bid's costPerMille becomes the request floor; a floor of 0 or less triggers the lookup
    // of a predefined price below.
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        this.request.floor = ad.costPerMille
        if (this.request.floor <= 0.0) {
            // Encrypted bid with pre-defined price. Lets fetch it
            MainAdManager.getAdapter(request.casId)?.holder?.let { holder ->
                val actualSource = ad.sourceId
                val format = request.format
                var predefinedPrice: Float? = null
                // Try to find if actual source same as declared in settings
                for ((index, source) in holder.slot.sources.withIndex()) {
                    if (source.source.id == actualSource && source.label.endsWith("Bid")) {
                        predefinedPrice = holder.slot.predefinedPrices[format.value]
                            ?.getOrNull(index)
                        if (predefinedPrice != null) break
                    }
                }

                if (predefinedPrice != null) {
                    val message = "Loaded encrypted price " +
                            "so used predefined value $predefinedPrice"
                    if (isDebugLogEnabled(this, Log.WARN)) {
                        debug(this, ad.sourceName + ": " + message, Log.WARN)
                    }

                    // The substituted price is marked with revenue precision 3 and the
                    // cas_bid_unknown extra.
                    ad.costPerMille = predefinedPrice.toDouble()
                    ad.revenuePrecision = 3
                    this.request.floor = ad.costPerMille

                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }

            // Still no positive price: the bid fails with code 9 and the base success handling is
            // skipped.
            if (this.request.floor <= 0.0) {
                failBid(9)
                return
            }
        }
        this.request.bidResponse = (ad as? MediationAdBid)?.bidResponse
            ?: "Not Used"
        // A stored bid stays valid for 5 * 60000 = 300000 ms, checked lazily in isAdCached.
        expiresAt = System.currentTimeMillis() + 5 * 60000L
        super.onAdLoadSuccess(request, ad)
    }

    final override fun setRevenuePrecision(precision: Int) {
        ad?.revenuePrecision = precision
    }

    // Clears the bid data kept on the request; destroy and the won, lost and failed-load paths all
    // end here.
    final override fun reset() {
        request.apply {
            bidResponse = null
            floor = 0.0
        }
        expiresAt = 0L
        super.reset()
    }

    // Price, lossReason, expiry, auction id and floor are updated even while a request is running;
    // only then does state 10 stop a second start.
    override fun requestBid(
        mainRequest: AdRequest2,
        auctionId: String,
        price: Double
    ) {
        expiresAt = 0L
        this.price = 0.0
        this.lossReason = 33
        (request as BidRequestImpl).apply {
            this.auctionId = auctionId
            floor = price
            bidResponse = null
        }
        if (state == 10) {
            // One request at time
            return
        }
        // Clearing ad and pendingAd and setting state 10 makes BiddingController.isComplete wait
        // until the load callback, this unit, answers.
        ad = null
        pendingAd = null
        state = 10

        request.setMainRequest(mainRequest)
        request.setLoadCallback(this)
        request.initAdapter()
    }
}
