package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.zs
import com.velvovik.internal.content.screen.zu
import com.velvovik.internal.content.screen.zv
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

    private val loader = zs(context, casId)

    override fun destroy() {
        loader.zy()
    }

    override var contentCallback: ScreenAdContentCallback?
        set(value) {
            (loader.zr as zv).zh = value
        }
        get() = loader.zd()

    override val contentInfo: AdContentInfo?
        get() = loader.zd

    override var onImpressionListener: OnAdImpressionListener?
        set(value) {
            loader.ze = value
        }
        get() = loader.ze

    override var placement: String?
        set(value) {
            loader.zz(value)
        }
        get() = loader.zr.placement


    /**
     * Gets or sets the custom data string that is going to be sent to the reward callback for server-side verification.
     *
     * An error is logged when the string has 8,192 characters or more.
     */
    var serverSideVerificationData: String?
        get() = loader.zzf
        set(value) {
            loader.zzf = value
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
            loader.zr(value)
        }
        get() = loader.zb

    /**
     * Gets or sets whether an Interstitial ad may be shown in place of this Rewarded ad.
     *
     * Default value is [Settings.allowInterstitialAdsWhenVideoCostAreLower] if not set.
     */
    var isExtraFillInterstitialAdEnabled: Boolean
        get() = loader.zzd
                ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        set(value) {
            loader.zzd = value
        }

    /**
     * Returns `true` when a fallback Interstitial has been loaded and can be used as a replacement
     * for this Rewarded ad.
     *
     * @see isExtraFillInterstitialAdEnabled
     */
    val isInterstitialAdFallbackLoaded: Boolean
        get() = loader.zzc == 1
                && (zu.zo === loader
                || loader.zc?.isExpired() == false)

    override val isLoaded: Boolean
        get() = loader.zb()

    override fun load(context: Context?) {
        loader.zz(context, 0)
    }

    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        // The listener is stored before showing, so it is in place before the loader's show call
        // runs.
        loader.zzb = listener
        // zze is reset to false on every show, so its state never carries over from an earlier
        // show.
        loader.zze.set(false)
        loader.zz(activity, false)
    }
}
