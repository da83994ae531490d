package com.velvovik.adapters.google

import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.google.android.gms.ads.appopen.AppOpenAd

/** A loaded Google AppOpen ad; a [GoogleAdBridge] is set when a CAS core ad filled it. */
internal class GoogleAppOpenAd(private val ad: AppOpenAd) : MediationAdBase(), MediationScreenAd {
    private var wrapperAd: GoogleAdBridge? = null

    override fun showScreen(listener: MediationAdListener) {
        // Without an Activity from the listener, the show is dropped and no callback is sent.
        val activity = listener.requireUIContext(this) ?: return
        // One object serves as both content and paid callback, so the events and the revenue both
        // see the same wrapper.
        val callback = RewardedEventListener(this, wrapperAd)
        ad.fullScreenContentCallback = callback
        ad.onPaidEventListener = callback
        ad.show(activity)
    }

    override fun destroy() {
        super.destroy()
        // The callback is cleared so a destroyed ad sends no further events; the wrapped core ad
        // is destroyed along with it.
        ad.fullScreenContentCallback = null
        wrapperAd?.destroyAd()
        wrapperAd = null
    }

    fun setWrapperAd(wrapper: GoogleAdBridge?) {
        wrapperAd = wrapper
    }
}
