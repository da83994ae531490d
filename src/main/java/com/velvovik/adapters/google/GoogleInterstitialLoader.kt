/*
 * Loads a Google interstitial ad for one screen request, building the AdRequest in the constructor
 * so this object can receive a bridge as CoreAdOwner before the load starts. On success the ad is
 * wrapped in GoogleInterstitialAd, its response is bound through RequestRegistry, and the returned
 * bridge becomes its wrapper ad; on failure the error is mapped with toAdError.
 */
package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.CoreAdOwner
import com.velvovik.adapters.google.core.MediationLoadBridge
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class GoogleInterstitialLoader(
    request: MediationScreenAdRequest
) : InterstitialAdLoadCallback(), CoreAdOwner, MediationAdLoader {

    /**
     * Set to null after the first callback, so a late or repeated callback delivers nothing.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    override var bridge: MediationLoadBridge? = null

    init {
        val googleRequest = GoogleAdHelper.buildAdRequest(request, this)
        InterstitialAd.load(request.context, request.unitId, googleRequest, this)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        pendingRequest?.onFailure(GoogleAdHelper.toAdError(error))
        pendingRequest = null
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        val request = pendingRequest ?: return
        pendingRequest = null
        val lilAd = GoogleInterstitialAd(ad)
        val bridge = with(RequestRegistry) { lilAd.bindResponse(this@GoogleInterstitialLoader, ad.responseInfo, request) }
        lilAd.setWrapperAd(bridge)
        request.onSuccess(lilAd)
    }
}
