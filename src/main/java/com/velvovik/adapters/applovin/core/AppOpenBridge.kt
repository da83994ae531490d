/*
 * Relays events from a loaded mediation ad to an AppLovin MAX app-open adapter listener, turning
 * each callback into the matching MAX app-open call. Loading, showing and cleanup come from
 * BaseBridge; this class only forwards events and drops its listener on reset.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

internal class AppOpenBridge(floor: Double) : BaseBridge(AdFormat.APP_OPEN, floor) {

    var listener: MaxAppOpenAdapterListener? = null

    override fun onAdClicked(ad: MediationAd) {
        listener?.onAppOpenAdClicked()
    }

    override fun onAdDismissed(ad: MediationAd) {
        listener?.onAppOpenAdHidden()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onAppOpenAdDisplayed(createExtras(ad))
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The base call stores the ad and makes this bridge its listener before MAX is told it
        // loaded.
        super.onAdLoadSuccess(request, ad)
        listener?.onAppOpenAdLoaded(createExtras(ad))
    }

    override fun reset() {
        super.reset()
        listener = null
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onAppOpenAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle?) {
        listener?.onAppOpenAdDisplayFailed(error, bundle)
    }

}
