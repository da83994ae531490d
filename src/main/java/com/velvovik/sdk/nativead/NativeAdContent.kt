package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A loaded native ad as the app sees it: its assets, to be bound into a [CASNativeView] with
 * [CASNativeView.setNativeAd]. Call [destroy] once the ad is no longer shown.
 */
abstract class NativeAdContent {
    /**
     * Told this ad's impression; null leaves it unheard.
     */
    abstract var onImpressionListener: OnAdImpressionListener?

    abstract fun getHeadline(): String?
    abstract fun getBody(): String?
    abstract fun getAdvertiser(): String?
    abstract fun getAdLabel(): String?
    abstract fun getCallToAction(): String?
    abstract fun getStore(): String?
    abstract fun getPrice(): String?
    abstract fun getStarRating(): Double?
    abstract fun getReviewCount(): String?
    abstract fun getIcon(): Drawable?
    abstract fun getIconUri(): Uri?
    abstract fun getMediaImage(): Drawable?
    abstract fun getMediaImageUri(): Uri?
    abstract fun getMediaContentAspectRatio(): Float
    abstract fun getHasVideoContent(): Boolean
    abstract fun getHasImageContent(): Boolean
    abstract fun getHasAdChoices(): Boolean
    abstract fun getContentInfo(): AdContentInfo
    /**
     * Check this before binding an ad that was kept for later.
     */
    abstract fun isExpired(): Boolean
    /**
     * Releases the ad; call it once, after the ad is no longer shown, and don't bind it again.
     */
    abstract fun destroy()
}
