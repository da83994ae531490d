/*
 * Adapts a loaded Yandex app open ad to the mediation's screen-ad contract. showScreen registers
 * this object as the ad's event listener and then shows the ad in the listener's UI context. Each
 * Yandex callback after that is forwarded to the listener held by the base class, except
 * impressions, which go through reportImpression. destroy runs the base cleanup first and then
 * detaches the event listener from the ad.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Wraps a loaded Yandex app open ad; its events go to the listener given at show time.
 */
internal class YandexAppOpenAd(private val ad: AppOpenAd) : MediationAdBase(), MediationScreenAd,
    AppOpenAdEventListener {

    init {
        creativeId = ad.info.getCreativeId()
    }

    override fun showScreen(listener: MediationAdListener) {
        // With no Activity available, the method returns before the event listener is set, so no
        // later Yandex event reaches this object.
        val activity = listener.requireUIContext(this) ?: return
        ad.setAdEventListener(this)
        ad.show(activity)
    }

    override fun onAdShown() {
        listener?.onAdShowed(this)
    }

    override fun onAdFailedToShow(adError: com.yandex.mobile.ads.common.AdError) {
        // Every Yandex show error is reported with code 0 and only its description text kept.
        listener?.onAdFailedToShow(this, AdError(0, adError.description))
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdImpression(impressionData: ImpressionData?) {
        reportImpression(impressionData)
    }

    override fun destroy() {
        super.destroy()
        ad.setAdEventListener(null)
    }
}
