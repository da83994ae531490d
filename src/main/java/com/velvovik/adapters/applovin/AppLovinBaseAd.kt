/*
 * Handles loading and events for MAX-backed ads. Subclasses set pendingRequest in loadAd, and the
 * callbacks here resolve it: onAdLoadFailed fails the request, and onAdLoaded turns the MaxAd into
 * a mediation ad through CoreAdapterManager. Click, hide, display-failure and revenue events are
 * forwarded to the listener. Whether pendingRequest is null decides whether a load error counts as
 * a load failure or a show failure.
 */
package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest

abstract class AppLovinBaseAd : MediationAdBase(), MediationAdLoaderWork,
    MaxAdListener, MaxAdRevenueListener {

    /**
     * Result of handleLoadedAd. It is passed to applyAdInfo on every revenue callback and stays
     * null until a load succeeds.
     */
    private var ad: MediationAd? = null

    var pendingRequest: MediationAdUnitRequest? = null

    private fun reportShowFailure(e: MaxError) {
        listener?.onAdFailedToShow(this, toAdError(e))
    }

    override fun destroy() {
        super.destroy()
        pendingRequest = null
    }

    final override fun onAdClicked(p0: MaxAd) {
        listener?.onAdClicked(this)
    }

    final override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        reportShowFailure(error)
    }

    final override fun onAdDisplayed(ad: MaxAd) {

    }

    final override fun onAdHidden(p0: MaxAd) {
        listener?.onAdDismissed(this)
    }

    /**
     * When a request is pending, the error fails the load, any waterfall is passed to
     * prepareWaterfall, and the request is dropped. When none is pending, the error goes to the
     * listener as a show failure.
     */
    final override fun onAdLoadFailed(id: String, error: MaxError) {
        val request = pendingRequest
        if (request != null) {
            request.onFailure(toAdError(error))

            error.waterfall?.let { waterfall ->
                prepareWaterfall(waterfall, request)
            }
            pendingRequest = null
        } else {
            reportShowFailure(error)
        }
    }

    /**
     * Subclasses call this before clearing pendingRequest themselves, so the request is still
     * available here.
     */
    override fun onAdLoaded(ad: MaxAd) {
        val request = pendingRequest
        if (request == null) {
            Log.e("CAS.AI_C", "Invalid load state. Ad loaded but request is lost")
            return
        }
        this.ad = CoreAdapterManager.handleLoadedAd(this, ad, request)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        with(CoreAdapterManager) { applyAdInfo(ad, this@AppLovinBaseAd.ad, null) }
        listener?.onAdImpression(this)
    }

}
