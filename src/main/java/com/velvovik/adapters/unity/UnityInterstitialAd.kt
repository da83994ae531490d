/*
 * Wraps a loaded Unity interstitial as a mediation screen ad. Construction registers expiry
 * handling, and showScreen starts playback. The Unity show callbacks are relayed to the base
 * listener as impression, click, dismissal, show failure or expiry.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.unity3d.ads.AdExpiredListener
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAdsError

class UnityInterstitialAd(
        private val interstitialAd: InterstitialAd
) : MediationAdBase(), MediationScreenAd, InterstitialShowListener, AdExpiredListener<InterstitialAd> {

    init {
        interstitialAd.setOnAdExpired(this)
    }

    /**
     * Inside run, this refers to the listener, so the adapter is passed explicitly. When
     * requireUIContext yields null, the method returns without calling show.
     */
    override fun showScreen(listener: MediationAdListener): Unit = listener.run {
        val configuration = ShowConfiguration.Builder()
            .build()
        interstitialAd.show(requireUIContext(this@UnityInterstitialAd) ?: return, configuration, this@UnityInterstitialAd)
    }

    override fun onStarted(unityAd: InterstitialAd) {
        listener?.onAdImpression(this)
    }

    override fun onClicked(unityAd: InterstitialAd) {
        listener?.onAdClicked(this)
    }

    /**
     * The finish state is not inspected, so any completion is reported as a dismissal.
     */
    override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
        listener?.onAdDismissed(this)
    }

    override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
        listener?.onAdFailedToShow(this, UnityErrorMapper.toAdError(error))
    }

    override fun onAdExpired(ad: InterstitialAd) {
        listener?.onAdExpired(this)
    }

}
