/*
 * Wraps a loaded Google rewarded ad so the mediation layer can show and destroy it. The bridge
 * must be set through setWrapperAd before showScreen, because showScreen hands its current value
 * to the RewardedEventListener it installs.
 */
package com.velvovik.adapters.google

import android.app.Activity

import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions

internal class GoogleRewardedAd(ad: RewardedAd) :
    MediationAdBase(), MediationScreenAd {

    private val rewardedAd: RewardedAd = ad
    private var wrapperAd: GoogleAdBridge? = null

    /**
     * Detaches the content callback from the Google ad, then destroys and drops the bridge ad.
     */
    override fun destroy() {
        super.destroy()
        rewardedAd.fullScreenContentCallback = null
        wrapperAd?.destroyAd()
        wrapperAd = null
    }

    override fun showScreen(listener: MediationAdListener) {
        // Returns without showing when the listener supplies no Activity.
        val context: Activity = listener.requireUIContext(this) ?: return

        // One listener object serves as the content callback, the paid-event listener and the
        // reward callback passed to show.
        val callback = RewardedEventListener(this, wrapperAd)
        rewardedAd.fullScreenContentCallback = callback
        rewardedAd.onPaidEventListener = callback

        try {
            // Verification options are set only when the listener supplies custom data.
            val data = listener.getServerSideVerificationData()
            if (data != null) {
                rewardedAd.setServerSideVerificationOptions(
                    ServerSideVerificationOptions.Builder()
                        .setCustomData(data)
                        .setUserId(CAS.targetingOptions.getUserID() ?: "")
                        .build()
                )
            }
        } catch (ex: Throwable) {
            // Verification options are optional, the ad is shown without them
        }
        rewardedAd.setImmersiveMode(true)
        rewardedAd.show(context, callback)
    }

    fun setWrapperAd(wrapper: GoogleAdBridge?) {
        wrapperAd = wrapper
    }
}
