package com.velvovik.adapters.applovin.dev

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxAppOpenAdapter
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.AppOpenBridge
import com.velvovik.adapters.applovin.core.BannerBridge
import com.velvovik.adapters.applovin.core.BaseBridge
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.adapters.applovin.core.InterstitialBridge
import com.velvovik.adapters.applovin.core.NativeBridge
import com.velvovik.adapters.applovin.core.RewardedBridge
import com.velvovik.sdk.android.BuildConfig

/**
 * The CAS line of a MAX waterfall (its adapter id is 33, the mediation itself, see getAdapterId):
 * MAX makes it by class name and it loads a CAS ad at the line's floor, given as the line's
 * placement, through the CoreAdapter of the MAX ad unit; MAX then hands that ad back to the core.
 */
class PubMaticMediationAdapter(sdk: AppLovinSdk?) : MediationAdapterBase(sdk),
    MaxInterstitialAdapter, MaxAppOpenAdapter, MaxRewardedAdapter, MaxAdViewAdapter, MaxNativeAdAdapter {

    /**
     * The bridge of the latest load. The show methods act on it, and each load replaces it.
     */
    private var bridge: BaseBridge? = null

    override fun initialize(
        params: MaxAdapterInitializationParameters,
        activity: Activity?,
        listener: MaxAdapter.OnCompletionListener
    ) {
        // There is nothing to set up here, so initialization completes at once with
        // DOES_NOT_APPLY.
        listener.onCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, null)
    }

    override fun getSdkVersion(): String = BuildConfig.VERSION_NAME

    override fun getAdapterVersion(): String = BuildConfig.VERSION_NAME

    /** Starts the core load at the line's floor; an unreadable floor or a blocked core (block_core) fails it. */
    private fun load(params: MaxAdapterResponseParameters, bridge: BaseBridge) {
        // The bridge is stored before the checks, so onDestroy resets it even when its load fails
        // here.
        this.bridge = bridge
        val adapter = CoreAdapterManager.getAdapter(params)
        // -1.0 is what floor() gives for an unreadable floor. A floor of 0.0 still loads.
        if (CoreAdapterManager.isBlocked() || bridge.floor < 0.0) {
            bridge.notifyLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        adapter.startLoad(applicationContext, bridge, params)
    }

    /**
     * A null from parseFloor becomes -1.0, which load() turns into INVALID_CONFIGURATION.
     */
    private fun floor(params: MaxAdapterResponseParameters): Double =
        CoreAdapterManager.getAdapter(params).parseFloor(params) ?: -1.0

    /**
     * Each load makes a fresh bridge with MAX's listener already attached, so a failure inside
     * load() reaches that listener.
     */
    override fun loadInterstitialAd(
        params: MaxAdapterResponseParameters, activity: Activity?, listener: MaxInterstitialAdapterListener
    ) = load(params, InterstitialBridge(floor(params)).also { it.listener = listener })

    /**
     * With no bridge held (before any load, or after onDestroy), MAX's listener gets
     * AD_DISPLAY_FAILED.
     */
    override fun showInterstitialAd(
        params: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxInterstitialAdapterListener
    ) = bridge?.showAd(activity) ?: listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)

    override fun loadAppOpenAd(
        params: MaxAdapterResponseParameters, activity: Activity?, listener: MaxAppOpenAdapterListener
    ) = load(params, AppOpenBridge(floor(params)).also { it.listener = listener })

    override fun showAppOpenAd(
        params: MaxAdapterResponseParameters, activity: Activity?, listener: MaxAppOpenAdapterListener
    ) = bridge?.showAd(activity) ?: listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)

    override fun loadRewardedAd(
        params: MaxAdapterResponseParameters, activity: Activity?, listener: MaxRewardedAdapterListener
    ) = load(params, RewardedBridge(floor(params)).also { it.listener = listener })

    override fun showRewardedAd(
        params: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener
    ) = bridge?.showAd(activity) ?: listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)

    /**
     * The CAS banner format is derived from MAX's format and the params. The floor is parsed per
     * load, like the other formats.
     */
    override fun loadAdViewAd(
        params: MaxAdapterResponseParameters, adFormat: MaxAdFormat, activity: Activity?,
        listener: MaxAdViewAdapterListener
    ) = load(params, BannerBridge(CoreAdapterManager.toAdFormat(adFormat, params), floor(params))
        .also { it.listener = listener })

    override fun loadNativeAd(
        params: MaxAdapterResponseParameters, activity: Activity?, listener: MaxNativeAdAdapterListener
    ) = load(params, NativeBridge(floor(params)).also { it.listener = listener })

    /**
     * After this, every show call fails at once because no bridge is held.
     */
    override fun onDestroy() {
        bridge?.reset()
        bridge = null
    }
}
