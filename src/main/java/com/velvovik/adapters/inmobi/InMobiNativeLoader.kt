/*
 * Loads an InMobi native ad and acts as its event listener, starting the load in the constructor
 * with bid response bytes when present. On success it wraps the native in InMobiNativeAdContent,
 * applies bid info and keeps the content to forward click, full-screen and impression events. On
 * failure it reports the mapped error. The request is cleared on the first result, so only one
 * answer reaches the mediation layer.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.adapters.inmobi.InMobiAdHelper.toAdError
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

internal class InMobiNativeLoader(
    request: MediationNativeAdRequest,
    placementId: Long
) : NativeAdEventListener(), MediationAdLoader {

    /**
     * Property initializers run before the init block, so request is already set when load starts
     * and any callback finds it.
     */
    private val nativeAd = InMobiNative(request.context, placementId, this)
    private var request: MediationNativeAdRequest? = request
    private var content: InMobiNativeAdContent? = null

    init {
        nativeAd.setExtras(InMobiAdHelper.buildUnitParams(request))
        val bid = request.bidResponse
        if (bid != null) {
            nativeAd.load(bid.toByteArray(Charsets.UTF_8))
        } else {
            nativeAd.load()
        }
    }

    override fun onAdClicked(ad: InMobiNative) {
        // Events arriving before load success see null content and are dropped.
        content?.listener?.onAdClicked(content!!)
    }

    override fun onAdFullScreenDismissed(ad: InMobiNative) {
        content?.listener?.onAdDismissed(content!!)
    }

    override fun onAdFullScreenDisplayed(ad: InMobiNative) {
        content?.listener?.onAdShowed(content!!)
    }

    override fun onAdImpression(ad: InMobiNative) {
        content?.listener?.onAdImpression(content!!)
    }

    override fun onAdLoadFailed(ad: InMobiNative, requestStatus: InMobiAdRequestStatus) {
        request?.onFailure(requestStatus.toAdError())
        request = null
    }

    override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
        // A second result after the first one is ignored.
        val request = request ?: return
        this.request = null
        val content = InMobiNativeAdContent(ad)
        with(InMobiAdHelper) { info.applyBidInfo(content, request) }
        this.content = content
        request.onSuccess(content)
    }
}
