package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.os.Bundle

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

/**
 * Bridges a CAS native ad to MAX's native adapter listener. Impressions and clicks go to MAX; what
 * MAX does not carry (the show's Activity and show failures) goes to the listener of the content
 * that renders it, held weakly in [listenerRef].
 */
internal class NativeBridge(floor: Double) : BaseBridge(AdFormat.NATIVE, floor) {

    var listener: MaxNativeAdAdapterListener? = null

    var listenerRef: WeakReference<MediationAdListener>? = null

    override fun onAdClicked(ad: MediationAd) {
        listener?.onNativeAdClicked()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onNativeAdDisplayed(createExtras(ad))
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        super.onAdLoadSuccess(request, ad)
        // The base class sees the success first; a result that is not native content then fails
        // the load with INTERNAL_ERROR, and MAX never gets onNativeAdLoaded.
        val content = ad as? MediationNativeAdContent
        if (content == null) {
            notifyLoadFailed(MaxAdapterError.INTERNAL_ERROR)
            return
        }
        listener?.onNativeAdLoaded(NativeAdContentSource(content), createExtras(ad))
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        // The rendering content's listener takes show failures first. The base class handles them
        // only when that listener was never set, was reset, or was collected.
        listenerRef?.get()?.onAdFailedToShow(ad, error) ?: super.onAdFailedToShow(ad, error)
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        // The Activity is looked up the same way: the rendering content first, then the base
        // class.
        return listenerRef?.get()?.requireUIContext(ad) ?: super.requireUIContext(ad)
    }

    /**
     * Both listeners are dropped so a reset bridge reports to neither its MAX listener nor the old
     * content.
     */
    override fun reset() {
        super.reset()
        listener = null
        listenerRef = null
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onNativeAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle?) {
    }
}
