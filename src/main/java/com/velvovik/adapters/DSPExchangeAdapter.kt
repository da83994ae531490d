/*
 * Renders exchange bids without an external SDK. Every loadAd first turns the request's bid
 * response into an AdBid through readBid, which reports its own failure and returns null. A null
 * return from loadAd therefore always means the request has already been failed. Banners use
 * ExchangeBannerAd; interstitial and rewarded share ExchangeScreenAd. Native ads also parse the
 * bid's markup as JSON.
 */
package com.velvovik.adapters

import com.velvovik.adapters.exchange.bridge.ExchangeBannerAd
import com.velvovik.adapters.exchange.bridge.ExchangeNativeAdLoader
import com.velvovik.adapters.exchange.bridge.ExchangeScreenAd
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.bidding.AdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import org.json.JSONObject

/**
 * The exchange's own renderer: shows the bid of a bid response as a banner, a full-screen ad
 * (HTML or VAST) or a native ad.
 */
@Suppress("unused")
class DSPExchangeAdapter : MediationAdapterBase() {

    /**
     * The reported SDK version is the adapter version.
     */
    override fun getSDKVersion() = getAdapterVersion()

    override fun getAdapterVersion() = "4.2.0"

    /**
     * Declares bidding for six format flags without the client-bidding flag.
     */
    override fun supportBidding() = 1 or 2 or 4 or 8 or 16 or 32

    /** The bid of the request's bid response, or null after failing the request. */
    private fun MediationAdUnitRequest.readBid(): AdBid? {
        val response = bidResponse
        // Both null and an empty string fail with code 10, so waterfall requests without a bid
        // response are refused.
        if (response.isNullOrEmpty()) {
            onFailure(AdError(10, "Supported requests with Bid response only"))
            return null
        }
        return try {
            AdBid(JSONObject(response))
        } catch (e: Exception) {
            // A parse error fails with code 0 and carries the exception's message.
            onFailure(AdError(0, "Invalid bid response: ${e.message}"))
            null
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? =
        request.readBid()?.let { ExchangeBannerAd(request, it) }

    /**
     * Interstitial and rewarded requests share one full-screen ad class, which receives the
     * request and the parsed bid.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? =
        request.readBid()?.let { ExchangeScreenAd(request, it) }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? =
        request.readBid()?.let { ExchangeScreenAd(request, it) }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        // null means readBid has already failed the request, so nothing more is reported.
        val bid = request.readBid() ?: return null
        return try {
            // The bid's adm must itself be a JSON object; malformed markup fails the request with
            // code 0.
            ExchangeNativeAdLoader(request, NativeAdData(JSONObject(bid.adm)))
        } catch (e: Exception) {
            request.onFailure(AdError(0, "Invalid native markup: ${e.message}"))
            null
        }
    }
}
