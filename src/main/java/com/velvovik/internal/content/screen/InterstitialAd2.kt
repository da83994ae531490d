/*
 * Works out how long an interstitial must wait before it may show, counting from the time the last
 * one closed. When the main adapter attaches, the remote interval is read from its settings. The
 * wait uses the remote interval if set, then the custom one, then the global CAS setting.
 * handleAdClosed stores the close time in counter, which starts the next wait.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal class InterstitialAd2(context: Context?, casId: String) :
    ScreenAdBase(context, casId, AdFormat.INTERSTITIAL) {

    @JvmField
    var remoteInterval = -1
    @JvmField
    var customInterval = -1

    /**
     * Example: a 30 s interval with the ad closed 10 s ago gives 30000 + closeTime - now = 20000
     * ms, returned unless minDelay is larger.
     */
    override fun getDelayBeforeShow(): Int {
        val minDelay = AppServices.getMinDelay()

        val interval = when {
            // A remote value of 0 still wins over customInterval and then returns minDelay, so a
            // remote 0 turns the interval off.
            remoteInterval > -1 -> remoteInterval
            customInterval != -1 -> customInterval
            else -> CAS.settings.interstitialInterval
        }
        if (interval <= 0) return minDelay
        val blockedTimeMillis = (interval * 1000L) + counter.get() - System.currentTimeMillis()
        if (blockedTimeMillis <= 0L) {
            return minDelay
        }
        return max(minDelay, blockedTimeMillis.toInt())
    }

    override fun onAdapterAttached(mainAdapter: MainAdAdapter) {
        super.onAdapterAttached(mainAdapter)
        if (mainAdapter.isInitialized) {
            remoteInterval = mainAdapter.settings.interval

            if (remoteInterval > 0) {
                debug(
                    this, "Min interval locked to $remoteInterval" +
                            " by remote configuration", 3
                )
            }
        }
    }

    override fun handleAdClosed(ad: MediationAd) {
        // The close time is stored before super runs, so the interval is measured from the moment
        // the ad closed.
        counter.set(System.currentTimeMillis())
        super.handleAdClosed(ad)
    }
}
