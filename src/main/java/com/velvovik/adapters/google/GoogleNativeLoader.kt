package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Starts a Google native ad load as soon as it is constructed and hands the request the ad's
 * content ([GoogleNativeAdContent]) once it loads.
 */
internal class GoogleNativeLoader(request: MediationNativeAdRequest) : GoogleAdListenerBase(request),
    MediationAdLoader, NativeAd.OnNativeAdLoadedListener {

    /**
     * The load starts in the constructor, so creating a loader is the request itself.
     */
    init {
        // AdChoices placement and start-muted come from the request.
        val options = NativeAdOptions(request.adChoicesPlacement, VideoOptions(request.isStartVideoMuted))
        AdLoader.Builder(request.context, request.unitId)
            .forNativeAd(this)
            .withAdListener(this)
            .withNativeAdOptions(options)
            .build()
            .loadAd(GoogleAdHelper.buildAdRequest(request, this))
    }

    override fun onNativeAdLoaded(ad: NativeAd) {
        // A result after the request was answered is not delivered.
        val request = request as? MediationNativeAdRequest ?: return ad.destroy()
        val content = GoogleNativeAdContent(ad)
        // The paid listener is attached before the request gets the content, so revenue reported
        // after that still reaches this loader.
        ad.setOnPaidEventListener(this)
        bindResponse(content, ad.responseInfo)
        // The content carries the wrapper, if any, before the request sees it.
        content.setAdWrapper(wrapper)
        request.onSuccess(content)
    }
}
