package com.velvovik.adapters.applovin.demand

import com.applovin.mediation.MaxAdFormat
import com.velvovik.adapters.applovin.AppLovinFullscreenAd

/**
 * Loads an interstitial (or app open) ad of AppLovin's own demand for a unit that is not a MAX
 * core unit; the SDK runs with CAS as its mediation provider.
 */
internal class AppLovinDemandInterstitialLoader : AppLovinFullscreenAd(MaxAdFormat.INTERSTITIAL)
