// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): start, requests, targeting, errors and bidder tokens.
package com.yandex.mobile.ads.common

import android.content.Context
import android.location.Location
import com.yandex.mobile.ads.banner.BannerAdSize

object MobileAds {
    internal var context: Context? = null
        private set

    @JvmStatic
    fun getLibraryVersion() = "7.8.0"

    @JvmStatic
    fun isInitialized() = context != null

    /**
     * Sets the context and calls the listener before returning, unlike the SDK, which initializes
     * asynchronously.
     */
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        this.context = context.applicationContext
        listener()
    }
}

class AdRequestError(val code: Int, val description: String)

class AdError(val description: String)

class ImpressionData(val rawData: String)

class Creative(val creativeId: String?)

class AdInfo(val adUnitId: String, val creatives: List<Creative>)

class AdTargeting private constructor(
    val age: String?, val gender: String?, val location: Location?, val contextTags: List<String>?
) {
    class Builder {
        private var age: String? = null
        private var gender: String? = null
        private var location: Location? = null
        private var tags: List<String>? = null
        fun setAge(age: String?) = apply { this.age = age }
        fun setGender(gender: String?) = apply { this.gender = gender }
        fun setLocation(location: Location?) = apply { this.location = location }
        fun setContextTags(tags: List<String>?) = apply { this.tags = tags }
        fun build() = AdTargeting(age, gender, location, tags)
    }
}

class AdRequest private constructor(
    val adUnitId: String, val biddingData: String?, val preferredTheme: AdTheme?, val targeting: AdTargeting?
) {
    class Builder(private val adUnitId: String) {
        private var biddingData: String? = null
        private var theme: AdTheme? = null
        private var targeting: AdTargeting? = null
        fun setBiddingData(data: String?) = apply { biddingData = data }
        fun setPreferredTheme(theme: AdTheme?) = apply { this.theme = theme }
        fun setTargeting(targeting: AdTargeting?) = apply { this.targeting = targeting }
        fun build() = AdRequest(adUnitId, biddingData, theme, targeting)
    }
}

class BidderTokenRequest private constructor(val adType: String, val bannerAdSize: BannerAdSize?) {
    companion object {
        @JvmStatic fun banner(size: BannerAdSize) = BidderTokenRequest("banner", size)
        @JvmStatic fun interstitial() = BidderTokenRequest("interstitial", null)
        @JvmStatic fun rewarded() = BidderTokenRequest("rewarded", null)
        @JvmStatic fun appOpenAd() = BidderTokenRequest("appopenad", null)
        @JvmStatic fun nativeAd() = BidderTokenRequest("native", null)
    }
}

interface BidderTokenLoadListener {
    fun onBidderTokenLoaded(bidderToken: String)
    fun onBidderTokenFailedToLoad(failureReason: String)
}

class BidderTokenLoader(private val context: Context) {
    /** The token names the ad type; it fails before the SDK is started. */
    fun loadBidderToken(request: BidderTokenRequest, listener: BidderTokenLoadListener) {
        // Answers before returning, with a readable fixed token in place of the SDK's opaque one.
        if (MobileAds.isInitialized()) listener.onBidderTokenLoaded("yandex-" + request.adType)
        else listener.onBidderTokenFailedToLoad("SDK is not initialized")
    }
}
