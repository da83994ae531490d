/*
 * Receives Google ad callbacks for one ad request and sends them either to the pending request or
 * to the loaded mediation ad. Until bindResponse runs, a load failure goes to the request. After
 * bindResponse, the mediation ad is stored and the request is cleared, so later failures reach the
 * ad's listener as show failures. Clicks, impressions and paid events do nothing until an ad is
 * bound.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.CoreAdOwner
import com.velvovik.adapters.google.core.MediationLoadBridge
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

internal abstract class GoogleAdListenerBase(request: MediationAdUnitRequest) :
    AdListener(), OnPaidEventListener, CoreAdOwner {

    override var bridge: MediationLoadBridge? = null

    var wrapper: GoogleAdBridge? = null
        private set

    var request: MediationAdUnitRequest? = request
        private set

    private var mediationAd: MediationAdBase? = null

    final override fun onAdClicked() {
        mediationAd?.let { it.listener?.onAdClicked(it) }
    }

    /**
     * The request is cleared before onFailure is called, so a repeated failure callback can never
     * report to the same request twice.
     */
    final override fun onAdFailedToLoad(error: LoadAdError) {
        val request = request
        if (request != null) {
            this.request = null
            request.onFailure(GoogleAdHelper.toAdError(error))
        } else {
            mediationAd?.let { it.listener?.onAdFailedToShow(it, GoogleAdHelper.toAdError(error)) }
        }
    }

    final override fun onAdImpression() {
        mediationAd?.let { GoogleAdHelper.trackImpression(it, wrapper) }
    }

    final override fun onPaidEvent(value: AdValue) {
        mediationAd?.let { GoogleAdHelper.applyAdValue(it, value, wrapper) }
    }

    /**
     * Call this after a successful load. The wrapper is built only when both a response and a
     * still-pending request exist, otherwise it becomes null. Clearing the request afterwards
     * moves onAdFailedToLoad to the show-failure branch.
     */
    fun bindResponse(mediationAd: MediationAdBase, response: ResponseInfo?) {
        val request = request
        wrapper = if (response != null && request != null) {
            with(RequestRegistry) { mediationAd.bindResponse(this@GoogleAdListenerBase, response, request) }
        } else null

        this.mediationAd = mediationAd
        this.request = null
    }
}
