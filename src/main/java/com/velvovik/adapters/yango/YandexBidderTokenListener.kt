/*
 * Requests a bidder token that matches the signal request's ad format, then forwards either the
 * token or the failure message back to that request. Banner-type formats build their token request
 * from the banner size. App-open tokens are requested only in portrait; in landscape,
 * ensurePortrait has already failed the request. Unsupported formats fail right away without
 * calling the token loader.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.yandex.mobile.ads.common.BidderTokenLoadListener
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequest

internal class YandexBidderTokenListener(private val request: MediationAdSignalRequest) :
        BidderTokenLoadListener {

    override fun onBidderTokenFailedToLoad(failureReason: String) {
        request.onFailure(AdError(0,failureReason))
    }

    override fun onBidderTokenLoaded(bidderToken: String) {
        request.onSuccess(bidderToken)
    }

    fun requestBidderToken() {
        // Format values: 1 interstitial, 2 rewarded, 3 app open, 4 native
        val tokenRequest = when {
            // Ad-view formats are checked before the numeric values, so any banner format takes
            // this branch whatever its value.
            request.format.isAdView -> BidderTokenRequest.banner(request.forBannerAd().toBannerAdSize())
            request.format.value == 1 -> BidderTokenRequest.interstitial()
            request.format.value == 2 -> BidderTokenRequest.rewarded()
            request.format.value == 3 -> if (
                    request.ensurePortrait()
            ) {
                BidderTokenRequest.appOpenAd()
            } else {
                return
            }

            request.format.value == 4 -> BidderTokenRequest.nativeAd()
            else -> {
                onBidderTokenFailedToLoad("Not supported format ${request.format.label}")
                return
            }
        }
        BidderTokenLoader(request.context).loadBidderToken(tokenRequest, this)
    }
}
