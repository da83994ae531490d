/*
 * Receives the result of a Unity full-screen ad load and forwards it to the waiting mediation
 * request, either wrapping an InterstitialAd or RewardedAd in its adapter or reporting a mapped
 * error.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.LoadListener
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.UnityAdsError

class UnityAdLoader(
        request: MediationScreenAdRequest
) : MediationAdLoader, LoadListener<Any> {

    private var request: MediationScreenAdRequest? = request

    override fun onAdLoaded(o: Any?, e: UnityAdsError?) {
        // The request is cleared before dispatch, so only the first callback reaches it and any
        // later call returns here.
        val request = request ?: return
        this.request = null
        when (o) {
            null -> request.onFailure(UnityErrorMapper.toAdError(e))
            is InterstitialAd -> request.onSuccess(UnityInterstitialAd(o))
            is RewardedAd -> request.onSuccess(UnityRewardedAd(o))
            else -> request.onFailure(AdError("Loaded not implemented type ${o.javaClass.name}"))
        }
    }
}
