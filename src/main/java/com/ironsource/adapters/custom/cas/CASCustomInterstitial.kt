/*
 * Interstitial ad unit for LevelPlay mediation. loadAd passes the request to the shared
 * AdapterRegistry, and the PendingLoad held in translator answers availability checks and shows
 * the ad. A translator must be present before showAd can succeed, and destroyAd releases it.
 */
package com.ironsource.adapters.custom.cas

import android.app.Activity
import android.content.Context
import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.adapters.ironsource.core.IronSourceAdLoader
import com.velvovik.adapters.ironsource.core.PendingLoad
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings

class CASCustomInterstitial(settings: NetworkSettings) :
    BaseInterstitial<CASCustomAdapter>(settings), IronSourceAdLoader {

    override var translator: PendingLoad? = null

    override fun isAdAvailable(data: AdData): Boolean {
        // True only when a translator exists and its peekAny returns non-null; with no translator
        // this is false.
        return translator?.peekAny() != null
    }

    override fun loadAd(data: AdData, context: Context, listener: InterstitialAdListener) {
        AdapterRegistry.instance.postLoad(data, this, listener)
    }

    override fun showAd(data: AdData, activity: Activity, listener: InterstitialAdListener) {
        // A single read into a local keeps the null check and the show call on the same object.
        val pending = translator
        if (pending != null) {
            pending.show(listener)
        } else {
            // With no loaded translator, the show fails at once with code 1 and the CAS not-ready
            // message.
            listener.onAdShowFailed(1, AdError.NOT_READY.message)
        }
    }

    override fun destroyAd(data: AdData) {
        translator?.destroy()
        translator = null
    }

}
