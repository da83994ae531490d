package com.velvovik.adapters.applovin.demand

import com.applovin.mediation.MaxAdFormat
import com.velvovik.adapters.applovin.AppLovinFullscreenAd

/**
 * Loads a rewarded ad of AppLovin's own demand for a unit that is not a MAX core unit; the reward
 * reaches the listener through [AppLovinFullscreenAd.onUserRewarded].
 */
internal class AppLovinDemandRewardedLoader : AppLovinFullscreenAd(MaxAdFormat.REWARDED)
