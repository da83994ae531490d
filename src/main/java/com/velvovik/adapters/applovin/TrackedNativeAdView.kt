/*
 * MAX native ad view that owns its tracker: render releases any previous tracker and creates a new
 * one, recycle releases it, and each attach to a window calls c on it.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.impl.h3
import com.applovin.impl.mediation.ads.a_2
import com.applovin.impl.mediation.ads.b
import com.applovin.impl.sdk.l
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

internal class TrackedNativeAdView(
    binder: MaxNativeAdViewBinder,
    context: Context
) : MaxNativeAdView(binder, context) {

    private var adViewTracker: b? = null

    override fun getAdViewTracker() = adViewTracker

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        adViewTracker?.c()
    }

    override fun recycle() {
        adViewTracker?.a()
        adViewTracker = null
    }

    override fun render(ad: h3, listener: a_2.a_3?, sdk: l?) {
        recycle()
        // No tracker is created when both the y0 and x0 flags of the ad are set.
        if (ad.y0().get() && ad.x0().get()) return
        adViewTracker = b(ad, this, listener, sdk)
    }
}
