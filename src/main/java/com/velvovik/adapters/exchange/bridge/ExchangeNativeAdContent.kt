/*
 * Wraps exchange native ad data as mediation native content. The constructor copies the text
 * assets, icon, main image and an optional video renderer onto the mediation fields, and the
 * render, detach and destroy overrides pass those lifecycle steps on to the video view. A click
 * opens the link URL, or the fallback URL if that fails, and only after that fires the click
 * trackers and reports the click. Impressions are chained: a viewable impression fires the last
 * impression tracker, each tracking success fires the next one, and once the list is empty the
 * impression is reported to the listener.
 */
package com.velvovik.adapters.exchange.bridge

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.utils.helpers.UrlOpener
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.nativead.NativeAdAssetViews

internal class ExchangeNativeAdContent(data: NativeAdData) : MediationNativeAdContent(),
    MediationTrackingURLCallback {

    private val videoView = data.renderer
    private val clickUrl = data.linkUrl
    private val clickUrls = data.clickTrackers
    private val impressionUrls = data.impressionTrackers
    private val optOutUrl = data.privacyUrl
    private val fallbackUrl = data.fallbackUrl
    private var mediaView: View? = null

    init {
        val texts = data.dataValues

        headline = data.titleText
        // Each text field takes the first non-null entry from the listed dataValues indexes, in
        // that order, so body prefers index 2 and only falls back to 10, 9 and then 0.
        body = texts.getOrNull(2)
                ?: texts.getOrNull(10)
                ?: texts.getOrNull(9)
                ?: texts.getOrNull(0)
        callToAction = texts.getOrNull(12)
        advertiser = texts.getOrNull(1)
                ?: texts.getOrNull(11)
                ?: texts.getOrNull(8)
        price = texts.getOrNull(7)
                ?: texts.getOrNull(6)
        // The rating is null when the entry is missing or not numeric, e.g. "4.5" gives 4.5 and
        // "n/a" gives null.
        starRating = texts.getOrNull(3)?.toDoubleOrNull()
        reviewCount = texts.getOrNull(4)
                ?: texts.getOrNull(5)
        // An empty icon URL yields a null iconUri instead of parsing an empty string.
        iconUri = data.iconImage?.url?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        hasMediaContent = false

        val mainImage = data.mainImage

        if (mainImage != null) {
            if (mainImage.url.isNotEmpty()) {
                hasMediaContent = true
                mediaImageUri = Uri.parse(mainImage.url)
                // The ratio is set only when the width is positive and the height is present and
                // non-zero, e.g. 1200x627 gives about 1.91.
                if (mainImage.width > 0 && (mainImage.height ?: 0) != 0) {
                    mediaContentAspectRatio = mainImage.width.toFloat() / mainImage.height!!
                }
            }
        }

        // Video takes precedence over the image. It marks video content, sends its clicks to
        // onClick, and replaces the image ratio when both creative sides are positive, e.g.
        // 640x360 gives about 1.78.
        if (videoView != null) {
            hasMediaContent = true
            hasVideoContent = true
            videoView.setOnClickVideoListener(this)

            videoView.renderer?.creative()?.adSize()?.let {
                if (it.height() > 0 && it.width() > 0) {
                    mediaContentAspectRatio = it.width().toFloat() / it.height()
                }
            }
        }
    }

    /**
     * Removes trackers from the end of the list. Because this object is passed as the callback,
     * each success comes back through onTrackingURLSuccess to fire the next one. onAdImpression is
     * reached only when no tracker is left.
     */
    private fun fireNextImpression() {
        val url = impressionUrls.removeLastOrNull()
        if (url != null) {
            MediationAdFactory.fireTrackingURL(url, this)
            return
        }
        listener?.onAdImpression(this)
    }

    /**
     * Returns true only if a URL was actually opened. Empty URLs are skipped, and an exception
     * from the link URL falls through to the fallback URL.
     */
    private fun openClickUrl(view: View): Boolean {
        try {
            clickUrl?.takeIf { it.isNotEmpty() }?.let {
                UrlOpener.open(view.context, it)
                return true
            }
        } catch (e: Exception) {
            // Ignore. Fallback URL will be used.
        }
        fallbackUrl?.takeIf { it.isNotEmpty() }?.let {
            try {
                UrlOpener.open(view.context, it)
                return true
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    override fun createAdChoicesContentView(context: Context): View? {
        return createAdChoicesContent(context, optOutUrl)
    }

    /**
     * The video view is returned with autoplay switched on. Otherwise the base view is created
     * once and cached, so later calls and onRenderedInView use the same instance.
     */
    override fun createMediaContentView(context: Context): View? {
        videoView?.let {
            it.setAutoPlay(true)
            return it
        }

        return mediaView ?: super.createMediaContentView(context).also { mediaView = it }
    }

    override fun destroy() {
        super.destroy()
        videoView?.destroy()
    }

    override fun onClick(view: View?) {
        // If no URL could be opened, no trackers fire and no click is reported.
        if (view == null || !openClickUrl(view)) return
        // Click trackers fire once and are then cleared, so repeated clicks still reach the
        // listener but do not fire them again.
        if (clickUrls.isNotEmpty()) {
            clickUrls.forEach { MediationAdFactory.fireTrackingURL(it, null) }
            clickUrls.clear()
        }
        listener?.onAdClicked(this)
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)
        videoView?.onDetached()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val clickableViews = assets.clickableViews

        // Binding the renderer needs an activity. Without one the bind is skipped, but onRendered
        // still runs. The image view is only made clickable if createMediaContentView has already
        // cached it.
        if (videoView != null) {
            val activity = listener.contextService.activityOrNull
            if (activity != null) {
                videoView.renderer?.bind(activity)
            }
            videoView.onRendered()
        } else {
            mediaView?.let { clickableViews.add(it) }
        }

        overrideClickHandling(clickableViews)
        overrideImpressionHandling(view)
    }

    override fun onTrackingURLSuccess(url: String) {
        fireNextImpression()
    }

    /**
     * Reports viewable impression to the ad network tracking system.
     */
    override fun onViewImpression(view: View) {
        fireNextImpression()
    }


}
