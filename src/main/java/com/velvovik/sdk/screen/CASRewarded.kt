package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.RewardedAd2
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

@Suppress("unused")
class CASRewarded @JvmOverloads constructor(
    context: Context?,
    casId: String
) : ScreenAdContent {

    /**
     * Creates a rewarded ad with the given CAS ID.
     * Context can be supplied in this constructor
     * or later in the [load] method.
     *
     * @param casId CAS ID of the ad.
     */
    constructor(casId: String) : this(null, casId)

    private val loader = RewardedAd2(context, casId)

    override fun destroy() {
        loader.destroyInstance()
    }

    override var contentCallback: ScreenAdContentCallback?
        set(value) {
            (loader.request as ScreenAdRequest).contentCallback = value
        }
        get() = loader.contentCallback

    override val contentInfo: AdContentInfo?
        get() = loader.session

    override var onImpressionListener: OnAdImpressionListener?
        set(value) {
            loader.impressionListener = value
        }
        get() = loader.impressionListener

    override var placement: String?
        set(value) {
            loader.setPlacement(value)
        }
        get() = loader.request.placement


    /**
     * Gets or sets the custom data string that is going to be sent to the reward callback for server-side verification.
     *
     * An error is logged when the string has 8,192 characters or more.
     */
    var serverSideVerificationData: String?
        get() = loader.verificationData
        set(value) {
            loader.verificationData = value
            // The value is stored even when it is 8192 characters or longer; only an error-level
            // log is written.
            if (value != null && value.length >= 8192) {
                loader.debug("Custom data exceeds the maximum allowed length of 8192 characters: ${value.length}", 6)
            }
        }

    /**
     * Sets whether this ad should load again automatically.
     *
     * - **NOTE**: Don't forget to set [contentCallback] to receive Show / Load callback events.
     */
    override var isAutoloadEnabled: Boolean
        set(value) {
            loader.setAutoload(value)
        }
        get() = loader.autoReload

    /**
     * Gets or sets whether an Interstitial ad may be shown in place of this Rewarded ad.
     *
     * Default value is [Settings.allowInterstitialAdsWhenVideoCostAreLower] if not set.
     */
    var isExtraFillInterstitialAdEnabled: Boolean
        get() = loader.extraFillEnabled
                ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        set(value) {
            loader.extraFillEnabled = value
        }

    /**
     * Returns `true` when a fallback Interstitial has been loaded and can be used as a replacement
     * for this Rewarded ad.
     *
     * @see isExtraFillInterstitialAdEnabled
     */
    val isInterstitialAdFallbackLoaded: Boolean
        get() = loader.formatValue == 1
                && (ScreenAdBase.currentAd === loader
                || loader.currentAd?.isExpired() == false)

    override val isLoaded: Boolean
        get() = loader.isAdReady()

    override fun load(context: Context?) {
        loader.loadWithMode(context, 0)
    }

    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        // The listener is stored before showing, so it is in place before the loader's show call
        // runs.
        loader.rewardListener = listener
        // zze is reset to false on every show, so its state never carries over from an earlier
        // show.
        loader.rewardEarned.set(false)
        loader.showAd(activity, false)
    }
}
