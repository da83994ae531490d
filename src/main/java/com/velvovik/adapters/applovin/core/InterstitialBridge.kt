package com.velvovik.adapters.applovin.core

import android.os.Bundle

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * Bridges a CAS interstitial ad to MAX's interstitial adapter listener; no reward handling.
 */
internal class InterstitialBridge(floor: Double) : BaseBridge(AdFormat.INTERSTITIAL, floor) {

    var listener: MaxInterstitialAdapterListener? = null

    override fun onAdClicked(ad: MediationAd) {
        listener?.onInterstitialAdClicked()
    }

    override fun onAdDismissed(ad: MediationAd) {
        listener?.onInterstitialAdHidden()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onInterstitialAdDisplayed(createExtras(ad))
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        super.onAdLoadSuccess(request, ad)
        listener?.onInterstitialAdLoaded(createExtras(ad))
    }

    /**
     * Clearing the listener stops any late callbacks from reaching MAX.
     */
    override fun reset() {
        super.reset()
        listener = null
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onInterstitialAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle?) {
        listener?.onInterstitialAdDisplayFailed(error, bundle)
    }

}
