/*
 * Implements the MAX adapter entry points for init, signal collection, and load and show of
 * banner, app open, interstitial, rewarded and native ads. Each entry point forwards the call to a
 * request built by MediationAdFactory and receives the result through this class's own callback
 * interfaces. Each MAX listener waits in a field until its callback arrives:
 * initCompletionListener for init, signalListener for signals, and the adBridge holding the
 * format's listener for loads and shows. Subclasses fix the network through sourceId and may
 * override fillInitRequest and fillRequest to copy more server parameters. Only one bridge is
 * held, so each load replaces the previous one and a show uses whatever the last load stored.
 */
package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.os.Bundle
import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxAppOpenAdapter
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.MaxSignalProvider
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.toMAXError
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * The adapter passes itself as the callback to each request it builds (initialize, collectSignals,
 * loadAd), which is how results get back to the stored listeners.
 */
abstract class BaseInterceptorAdapter(
    sdk: AppLovinSdk?,
    val sourceId: Int
) : MediationAdapterBase(sdk),
    MaxSignalProvider, MaxInterstitialAdapter, MaxAppOpenAdapter, MaxRewardedAdapter, MaxAdViewAdapter, MaxNativeAdAdapter,
    MediationAdSignalCallback, MediationInitAdCallback, MediationAdLoadCallback {

    private var initCompletionListener: MaxAdapter.OnCompletionListener? = null

    private var signalListener: MaxSignalCollectionListener? = null
    /**
     * Set when a load begins and cleared on success, failure or destroy.
     */
    private var adLoader: MediationAdLoader? = null
    /**
     * Holds the MAX listener for the current load and the later show.
     */
    private var adBridge: BaseBridge? = null

    final override val logTag: String
        get() = AdNetwork.getDisplayName(sourceId)

    final override fun getSdkVersion(): String {
        return MediationAdFactory.getSdkVersion(sourceId)
    }

    override fun getAdapterVersion(): String {
        return sdkVersion + ".0"
    }

    open fun fillInitRequest(
        request: MediationMutableInitAdRequest,
        params: MaxAdapterParameters
    ): Boolean {
        // A missing app_id reads as an empty string, and returning false makes initialize fail
        // instead of starting the network.
        request.appID = params.serverParameters.getString("app_id", "")
        return request.appID.isNotEmpty()
    }

    open fun fillRequest(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters
    ) {
        request.sourceId = sourceId
        // Only response parameters set the unit id and bid response. A null placement id becomes
        // an empty string, and an empty bid response becomes null.
        if (params is MaxAdapterResponseParameters) {
            request.unitId = params.thirdPartyAdPlacementId ?: ""
            request.bidResponse = params.bidResponse?.takeIf { it.isNotEmpty() }
        }
    }

    // region Initialisation

    final override fun initialize(
        params: MaxAdapterInitializationParameters,
        activity: Activity?,
        listener: MaxAdapter.OnCompletionListener
    ) {
        // Stored first because both the early failure below and the later onInitAdSuccess/Failure
        // complete through onInitCompletion, which reads this field.
        initCompletionListener = listener
        // When the factory returns null, nothing is initialized and the listener stays stored with
        // no completion from this method.
        val request = MediationAdFactory.buildInitRequestIfAllowed(sourceId, this)

        if (request != null) {
            if (!fillInitRequest(request, params)) {
                onInitCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "App Id is null")
                return
            }

            request.initialize()
        }
    }

    final override fun onInitAdSuccess() {
        onInitCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
    }

    final override fun onInitAdFailure(error: AdError) {
        onInitCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error.message)
    }

    /**
     * The listener is taken and cleared before it is called, so a duplicate success or failure
     * only logs an error.
     */
    open fun onInitCompletion(status: MaxAdapter.InitializationStatus, error: String?) {
        val listener = initCompletionListener
        if (listener != null) {
            initCompletionListener = null
            listener.onCompletion(status, error)
        } else {
            e("Init completion but listener not set")
        }
    }

    // endregion
    // region Signal

    final override fun collectSignal(
        params: MaxAdapterSignalCollectionParameters,
        activity: Activity?,
        listener: MaxSignalCollectionListener
    ) {
        // Only one collection is tracked; a new call replaces an unfinished listener, which then
        // never hears back.
        signalListener = listener
        val adapterManager = CoreAdapterManager
        val format = adapterManager.toAdFormat(params.adFormat, params)
        val request = MediationAdFactory.buildRequest(format)
        // Banner-type formats get a size from the params, and native gets its request options,
        // before fillRequest runs.
        if (format.isAdView) {
            adapterManager.applyBannerSize(request, params, applicationContext)
        } else if (format == AdFormat.NATIVE) {
            adapterManager.applyRequestOptions(request, params)
        }
        fillRequest(request, params)
        // A non-empty entry for this ad unit id in the placement_ids server bundle overrides the
        // unit id set by fillRequest, so this step must come after it.
        val placementId = params.adUnitId
        if (AppLovinSdkUtils.isValidString(placementId)) {
            val placement = BundleUtils.getBundle(
                "placement_ids",
                Bundle.EMPTY,
                params.serverParameters
            ).getString(placementId)
            if (!placement.isNullOrEmpty()) {
                request.unitId = placement
            }
        }
        request.collectSignals(this)
    }

    final override fun onSignalAdSuccess(signalData: String) {
        val listener = signalListener
        if (listener == null) {
            e("Signal collected but listener not set")
            return
        }

        // An empty signal is reported as null. The listener is cleared after use, so a late
        // duplicate callback only logs.
        listener.onSignalCollected(signalData.takeIf { it.isNotEmpty() })
        signalListener = null
    }

    final override fun onSignalAdFailure(error: AdError) {
        val listener = signalListener
        if (listener == null) {
            e("Signal collection failed but listener not set")
            return
        }

        listener.onSignalCollectionFailed(error.message)
        signalListener = null
    }

    // endregion
    // region Load Ad and Show

    private fun loadWithBridge(
        params: MaxAdapterResponseParameters,
        bridge: BaseBridge
    ) {
        // Stored before loadAd because onAdLoadSuccess and onAdLoadFailure deliver through
        // adBridge, and would otherwise find the previous bridge or none.
        adBridge = bridge
        val request = MediationAdFactory.buildRequest(bridge.format)
        fillRequest(request, params)
        request.loadAd(this)
    }

    // region BANNER
    final override fun loadAdViewAd(
        params: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener
    ) {
        val adapterManager = CoreAdapterManager
        val format = adapterManager.toAdFormat(adFormat, params)
        // Banner does not use loadWithBridge because its format depends on the MAX format and it
        // needs a banner size applied before fillRequest.
        val bridge = BannerBridge(format, 0.0)
        bridge.listener = listener
        adBridge = bridge

        val request = MediationAdFactory.buildRequest(format)
        adapterManager.applyBannerSize(request, params, applicationContext)
        fillRequest(request, params)
        request.loadAd(this)
    }
    // endregion

    // region APP OPEN AD
    final override fun loadAppOpenAd(
        params: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxAppOpenAdapterListener
    ) {
        val bridge = AppOpenBridge(0.0)
        bridge.listener = listener
        loadWithBridge(params, bridge)
    }

    final override fun showAppOpenAd(
        params: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxAppOpenAdapterListener
    ) {
        // Shows the bridge the last load stored. The listener given here is used only when no
        // bridge exists, e.g. after onDestroy.
        val bridge = adBridge
        if (bridge != null) {
            bridge.showAd(activity)
        } else {
            listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
        }
    }
    // endregion

    // region INTERSTITIAL
    final override fun loadInterstitialAd(
        params: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        val bridge = InterstitialBridge(0.0)
        bridge.listener = listener
        loadWithBridge(params, bridge)
    }

    final override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        val bridge = adBridge
        if (bridge != null) {
            bridge.showAd(activity)
        } else {
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
        }
    }
    // endregion

    // region REWARDED
    final override fun loadRewardedAd(
        params: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        val bridge = RewardedBridge(0.0)
        bridge.listener = listener
        loadWithBridge(params, bridge)
    }

    final override fun showRewardedAd(
        params: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        val bridge = adBridge
        if (bridge != null) {
            bridge.showAd(activity)
        } else {
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
        }
    }

    // endregion
    // region NATIVE
    final override fun loadNativeAd(
        params: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxNativeAdAdapterListener
    ) {
        val bridge = NativeBridge(0.0)
        bridge.listener = listener
        adBridge = bridge

        // Native always builds an AdFormat.NATIVE request and applies the request options from
        // params before fillRequest.
        val request = MediationAdFactory.buildRequest(AdFormat.NATIVE)
        CoreAdapterManager.applyRequestOptions(request, params)
        fillRequest(request, params)
        request.loadAd(this)
    }
    // endregion

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        // Kept only so a failed load can destroy the loader and onDestroy can drop it.
        adLoader = loader
    }

    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        adLoader = null
        // With no stored bridge, a success is dropped without any report.
        adBridge?.onAdLoadSuccess(request, ad)
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        (adLoader as? MediationAd)?.destroy()
        adLoader = null
        val bridge = adBridge
        if (bridge != null) {
            val e = error.toMAXError()
            bridge.notifyLoadFailed(e)
        }
    }

    /**
     * Clears every listener, so later init and signal callbacks only log and load callbacks find
     * no bridge. The bridge is reset before it is dropped.
     */
    final override fun onDestroy() {
        signalListener = null
        initCompletionListener = null
        adLoader = null
        adBridge?.reset()
        adBridge = null
    }

    // endregion

}
