/*
 * Rewarded variant of AppLovinFullscreenAd: it supplies a MAX rewarded ad implementation to the
 * shared fullscreen flow and forwards the reward to the mediation listener.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.mediation.ads.MaxRewardedAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

internal class AppLovinRewardedAd : AppLovinFullscreenAd(MaxAdFormat.REWARDED), MaxRewardedAdListener {

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserEarnedReward(this)
    }

    /**
     * The MAX ad is built with this object as its listener, so reward callbacks arrive in
     * onUserRewarded.
     */
    override fun createFullscreenAd(context: Context, unitId: String): MaxFullscreenAdImpl {
        val format = MaxAdFormat.REWARDED
        return MaxRewardedAdImpl(
            unitId,
            format,
            this,
            format.label,
            AppLovinSdk.getInstance(context).core,
            context
        )
    }
}
