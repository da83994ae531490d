/*
 * Connects the mediation core to the Talmevex SDK, with the adapter acting as its own init
 * listener. initAds stops COPPA-flagged users, applies privacy flags and starts the SDK.
 * onInitSuccess and onInitFail forward the result to the stored init request. Bid loads enter
 * through fetchAdBid, which routes by format to one of four loadAd overloads. Each overload builds
 * a placement-only load, registers a TalmevexAdLoader as the callback and returns that same
 * object. The privacy handler reads its context from initRequest, so it relies on that request
 * being set.
 */
package com.velvovik.adapters

import com.velvovik.adapters.talmevex.TalmevexAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.talmevex.adsdk.Talmevex
import com.talmevex.adsdk.api.banner.BannerAdLoad
import com.talmevex.adsdk.api.banner.BannerAdLoader
import com.talmevex.adsdk.api.base.ContainerActivity
import com.talmevex.adsdk.api.base.InitConfig
import com.talmevex.adsdk.api.interstitial.InstlAdLoad
import com.talmevex.adsdk.api.interstitial.InstlAdLoader
import com.talmevex.adsdk.api.nativead.NativeAdLoad
import com.talmevex.adsdk.api.nativead.NativeAdLoader
import com.talmevex.adsdk.api.reward.RwdAdLoad
import com.talmevex.adsdk.api.reward.RwdAdLoader

/**
 * Uses built-in activity: com.talmevex.adsdk.api.base.ContainerActivity
 */
@Suppress("unused")
class TalmevexAdapter : MediationRtbAdapter(), Talmevex.InitListener {

    override fun getSDKVersion(): String = Talmevex.getSDKVersionName()
    override fun getActivityClass(): Class<*> = ContainerActivity::class.java
    override fun getAdapterVersion(): String = "1.4.0.5"

    override fun supportBidding(): Int {
        return 1071
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    override fun initAds(request: MediationInitAdRequest) {
        val appId = request.requireAppID() ?: return
        // Only an explicit true blocks; null or false continues. When blocked, error 2 is reported
        // and Talmevex.initialize is not called.
        if (request.privacy.isAppliesCOPPA == true) {
            request.onFailure(AdError(2, "Blocked under COPPA restrictions"))
            return
        }

        val config = InitConfig.Builder()
            .setAppId(appId)
            .build()
        // Privacy flags are applied before Talmevex.initialize so the SDK starts with them.
        onUserPrivacyChanged(request.privacy)
        Talmevex.initialize(request.context, config, this)
    }

    /**
     * Reflects the SDK's own state rather than the outcome of this adapter's initAds.
     */
    override fun isInitialized(): Boolean = Talmevex.isInitialized()

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        val context = initRequest.context
        // Each flag is set only when known, so null consent or a null opt-out leaves the SDK's
        // earlier value in place.
        privacy.hasConsent(33)?.let { consent ->
            Talmevex.setGDPRFlag(context, consent)
        }
        // The CCPA flag is the inverse of opt-out: a user who opted out of sale (true) gets false,
        // and false gets true.
        privacy.isOptOutSaleUS?.let { sale ->
            Talmevex.setCCPAFlag(context, !sale)
        }
    }

    override fun onInitSuccess() {
        initRequest.onSuccess()
    }

    override fun onInitFail(code: Int, message: String) {
        // The code is appended to the message, so message "timeout" with code 5 gives "timeout
        // (c5)". This AdError constructor takes no separate code.
        initRequest.onFailure(AdError(message + " (c" + code + ")"))
    }

    // ── BID load dispatch ─────────────────────────────────────────────────────

    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        val format = request.format
        // Every ad view format goes to the banner overload whatever its value. Other formats match
        // by value, and unmatched ones fall back to the base class. Each cast requires the bid
        // request to also be the matching request type.
        return if (format.isAdView) {
            loadAd(request as MediationBannerAdRequest)
        } else when (format.value) {
            AdFormat.INTERSTITIAL.value -> loadAd(request as MediationInterstitialAdRequest)
            AdFormat.REWARDED.value -> loadAd(request as MediationRewardedAdRequest)
            AdFormat.NATIVE.value -> loadAd(request as MediationNativeAdRequest)
            else -> super.fetchAdBid(request)
        }
    }

    // ── Direct loaders ────────────────────────────────────────────────────────

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Size id 3 is delegated to the base class and never loaded through Talmevex.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        // The same TalmevexAdLoader receives the load callback and is returned as the loader, so
        // results reach the request through it.
        val loadListener = TalmevexAdLoader(request)
        // Only the placement id is sent; the request's bid response is not passed to the SDK.
        val adLoad = BannerAdLoad.Builder()
            .withPlacementId(request.unitId)
            .build()

        val loader = BannerAdLoader.Builder()
            .withAdLoadCallback(loadListener)
            .build()

        // The load result is delivered to loadListener rather than returned by this call.
        loader.loadAd(adLoad)
        return loadListener
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        // Same steps as the banner path but with no size check, so every interstitial request
        // loads by placement id.
        val loadListener = TalmevexAdLoader(request)
        val adLoad = InstlAdLoad.Builder()
            .withPlacementId(request.unitId)
            .build()

        val loader = InstlAdLoader.Builder()
            .withAdLoadCallback(loadListener)
            .build()

        loader.loadAd(adLoad)
        return loadListener
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        // Rewarded uses its own load and loader builders but the same TalmevexAdLoader type.
        val loadListener = TalmevexAdLoader(request)
        val adLoad = RwdAdLoad.Builder()
            .withPlacementId(request.unitId)
            .build()

        val loader = RwdAdLoader.Builder()
            .withAdLoadCallback(loadListener)
            .build()

        loader.loadAd(adLoad)
        return loadListener
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        // Native repeats the build, load and return steps, so TalmevexAdLoader is the callback for
        // all four formats.
        val loadListener = TalmevexAdLoader(request)
        val adLoad = NativeAdLoad.Builder()
            .withPlacementId(request.unitId)
            .build()

        val loader = NativeAdLoader.Builder()
            .withAdLoadCallback(loadListener)
            .build()

        loader.loadAd(adLoad)
        return loadListener
    }
}
