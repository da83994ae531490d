package com.velvovik.adapters.applovin.core

import com.applovin.mediation.nativeAds.MaxNativeAd
import com.velvovik.mediation.MediationNativeAdContent

/**
 * The assets of a CAS native ad as MAX gets them from a bridge; the content itself stays in
 * [content] and renders itself when MAX shows the ad.
 */
internal class NativeAdContentSource(val content: MediationNativeAdContent) : MaxNativeAd(
    content.headline,
    content.body,
    content.advertiser,
    content.callToAction,
    content.starRating,
    MaxNativeAdImage(content.icon, content.iconUri),
    MaxNativeAdImage(content.mediaImage, content.mediaImageUri),
    null,
    null,
    content.mediaContentAspectRatio
) {
    override fun isExpired(): Boolean = content.isExpired
}
