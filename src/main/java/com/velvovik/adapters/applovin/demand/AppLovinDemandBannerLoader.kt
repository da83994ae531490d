package com.velvovik.adapters.applovin.demand

import com.velvovik.adapters.applovin.AppLovinBannerAd
import com.velvovik.mediation.core.MediationAdLoaderWork

/**
 * Loads a banner of AppLovin's own demand for a unit that is not a MAX core unit; the loaded
 * banner ad is the [AppLovinBannerAd] it loads with.
 */
internal class AppLovinDemandBannerLoader : MediationAdLoaderWork by AppLovinBannerAd()
