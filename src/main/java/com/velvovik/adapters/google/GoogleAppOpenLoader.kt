/*
 * Loads a Google app-open ad for one screen request and delivers either a wrapped GoogleAppOpenAd
 * or a mapped error to that request. The load starts in the constructor, after buildAdRequest has
 * had the chance to set bridge through the CoreAdOwner side, and the SDK later calls back on this
 * object.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.CoreAdOwner
import com.velvovik.adapters.google.core.MediationLoadBridge
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

internal class GoogleAppOpenLoader(
    request: MediationScreenAdRequest
) : AppOpenAd.AppOpenAdLoadCallback(), CoreAdOwner, MediationAdLoader {

    /**
     * Cleared by the first callback, so the request receives at most one outcome and later
     * callbacks are ignored.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    override var bridge: MediationLoadBridge? = null

    init {
        val adRequest = GoogleAdHelper.buildAdRequest(request, this)
        AppOpenAd.load(request.context, request.unitId, adRequest, this)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        pendingRequest?.onFailure(GoogleAdHelper.toAdError(error))
        pendingRequest = null
    }

    override fun onAdLoaded(ad: AppOpenAd) {
        val req = pendingRequest ?: return
        pendingRequest = null
        val mediationAd = GoogleAppOpenAd(ad)
        val bridge = with(RequestRegistry) { mediationAd.bindResponse(this@GoogleAppOpenLoader, ad.responseInfo, req) }
        mediationAd.setWrapperAd(bridge)
        req.onSuccess(mediationAd)
    }
}
