/*
 * Turns a Pangle load result into a mediation bid and, once the auction ends, into a delivered ad.
 * Subclasses start a Pangle load with this object as listener, and onAdLoaded or onError consumes
 * the pending bidRequest exactly once. If the request carries a bid response, the ad is wrapped
 * and delivered at once at the floor price. Otherwise the Pangle price becomes this bid's CPM and
 * the ad is held in pangleAd until mediation calls loadAdContent on a win or noticeLoss on a loss.
 */
package com.velvovik.adapters.pangle

import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import java.util.Locale

abstract class PangleBidAd(request: MediationAdBidRequest?) : MediationAdBase(),
    PAGLoadListener,
    MediationAdBid {

    /**
     * Set only in the client-side bidding branch of handleLoadedAd and cleared by destroy;
     * isExpired, loadAdContent and noticeLoss all read it.
     */
    private var pangleAd: PangleAd? = null

    /**
     * Cleared on the first load or error callback, so each request gets at most one result and
     * later callbacks are ignored.
     */
    private var bidRequest: MediationAdBidRequest? = request

    final override fun getBidResponse(): String {
        return "Not used"
    }

    final override fun isExpired(): Boolean {
        // An ad delivered directly in the bid-response branch, or one that was destroyed, leaves
        // pangleAd null, so this bid counts as expired.
        return super.isExpired() || pangleAd == null
    }

    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, network: Int) {
        val pagAd = pangleAd
        if (pagAd == null) {
            request.onFailure(AdError(0, "Bid client is null"))
            return
        }
        (pagAd as PAGClientBidding).win(price)
        notifyAdLoaded(request, pagAd)
    }

    /**
     * Each wrapper copies this bid's creative id, revenue precision and CPM so the delivered ad
     * reports the same values as the bid; interstitial, rewarded and app open all go through
     * forScreenAd, and any other type fails with code 10.
     */
    private fun notifyAdLoaded(request: MediationAdUnitRequest, pagAd: PangleAd) {
        when (pagAd) {
            is PAGBannerAd -> {
                val ad = PangleBannerAd(pagAd)
                ad.setCreativeId(getCreativeId())
                ad.setRevenuePrecision(getRevenuePrecision())
                ad.setCostPerMille(getCostPerMille())
                request.forBannerAd().onSuccess(ad)
            }

            is PAGInterstitialAd -> {
                val ad = PangleInterstitialAd(pagAd)
                ad.setCreativeId(getCreativeId())
                ad.setRevenuePrecision(getRevenuePrecision())
                ad.setCostPerMille(getCostPerMille())
                request.forScreenAd().onSuccess(ad)
            }

            is PAGRewardedAd -> {
                val ad = PangleRewardedAd(pagAd)
                ad.setCreativeId(getCreativeId())
                ad.setRevenuePrecision(getRevenuePrecision())
                ad.setCostPerMille(getCostPerMille())
                request.forScreenAd().onSuccess(ad)
            }

            is PAGAppOpenAd -> {
                val ad = PangleAppOpenAd(pagAd)
                ad.setCreativeId(getCreativeId())
                ad.setRevenuePrecision(getRevenuePrecision())
                ad.setCostPerMille(getCostPerMille())
                request.forScreenAd().onSuccess(ad)
            }

            is PAGNativeAd -> {
                val ad = PangleNativeAdContent(pagAd)
                ad.setCreativeId(getCreativeId())
                ad.setRevenuePrecision(getRevenuePrecision())
                ad.setCostPerMille(getCostPerMille())
                request.forNativeAd().onSuccess(ad)
            }

            else -> {
                request.onFailure(AdError(10, "Loaded not supported ad type ${pagAd::class.java}"))
            }
        }
    }

    final override fun noticeLoss(reason: Int, price: Double, winnerNetwork: Int) {
        val pagAd = pangleAd
        if (pagAd == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }
        // Reason codes and winner names as reported to Pangle
        (pagAd as PAGClientBidding).loss(
            price,
            when (reason) {
                2 -> "2"
                100 -> "100"
                // Reason 103 is reported with the same code as 102, and any reason not listed is
                // reported as "1".
                102, 103 -> "102"
                else -> "1"
            },
            when (winnerNetwork) {
                // Four network ids get fixed short names; any other id falls back to its display
                // name, lowercased with Locale.ENGLISH so the result does not depend on the device
                // locale.
                0 -> "admob"
                14 -> "is"
                9 -> "fan"
                5 -> "applovin"
                else -> AdNetwork.getDisplayName(winnerNetwork).lowercase(Locale.ENGLISH)
            }
        )
    }

    override fun destroy() {
        super.destroy()
        // After this, isExpired returns true, noticeLoss only logs, and loadAdContent fails with
        // "Bid client is null".
        pangleAd = null
    }

    override fun onAdLoaded(ad: Any?) {
        // A null ad reaches handleLoadedAd and is reported as NO_FILL.
        handleLoadedAd(ad as PangleAd?)
    }

    final override fun onError(code: Int, message: String?) {
        // If the request was already consumed, notifyRequestFailed receives null and does nothing.
        PangleUtils.notifyRequestFailed(bidRequest, code, message)
        bidRequest = null
    }

    fun handleLoadedAd(pagAd: PangleAd?) {
        val request = bidRequest ?: return
        // Cleared before any other work so a repeated callback returns at the line above.
        bidRequest = null
        if (pagAd == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        PangleUtils.validateAd(request, pagAd)
        // With a bid response present, the price comes from the request floor, e.g. floor 1.5
        // gives CPM 1.5 at precision 1, and pangleAd is not stored.
        if (request.bidResponse != null) {
            val bidPrice = request.floor
            setCostPerMille(bidPrice)
            setRevenuePrecision(1)
            notifyAdLoaded(request, pagAd)
        } else {
            // Any Number is accepted, e.g. an Integer 2 becomes 2.0; a missing or non-numeric
            // price fails the request as a non-bidding placement.
            val bidPrice = (pagAd.getExtraInfo("price") as? Number)?.toDouble()
            if (bidPrice != null) {
                setCostPerMille(bidPrice)
                setRevenuePrecision(1)
                pangleAd = pagAd
                setCreativeId(pagAd.getExtraInfo("tag_id")?.toString())
                // Only the bid is reported here; the ad content is delivered later through
                // loadAdContent.
                request.onSuccess(this)
            } else {
                request.onFailure(AdError(10, "Not bidding placement"))
            }
        }
    }
}
