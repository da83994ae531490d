package com.velvovik.adapters.google.wrapper

import android.content.Context
import android.view.View
import com.velvovik.mediation.MediationNativeAdContent
import com.google.android.gms.ads.mediation.NativeAdMapper

/**
 * Hands a CAS native ad, loaded for Google's mediation, to Google as a native ad: its assets and
 * media view, with its impression and clicks reported through the [wrapper].
 */
internal class NativeAdWrapper(context: Context, private val wrapper: GoogleAdBridge) : NativeAdMapper() {

    init {
        // This throws ClassCastException unless the wrapped ad is native content.
        val content = wrapper.ad as MediationNativeAdContent
        headline = content.headline
        body = content.body
        callToAction = content.callToAction
        advertiser = content.advertiser
        starRating = content.starRating
        mediaView = content.createMediaContentView(context)
        // With both overrides on, Google calls handleClick and recordImpression rather than
        // counting them itself, so they reach the wrapper.
        overrideClickHandling = true
        overrideImpressionRecording = true
    }

    override fun recordImpression() {
        wrapper.onAdImpression(wrapper.ad)
    }

    override fun handleClick(view: View) {
        wrapper.onAdClicked(wrapper.ad)
    }
}
