/*
 * Copies the assets of a Google native ad into mediation native content. On render, it wraps the
 * caller's container in a NativeAdView that registers the asset views and the ad. An optional
 * GoogleAdBridge can supply wrapped content; its fields override the copied ones, and it takes
 * part in ad choices creation, rendering and detaching. onRenderedInView puts a NativeAdView
 * between the view and the container, and onDetachFromView removes it and reattaches the
 * container. destroy releases both the native ad and the wrapper, after which isExpired reports
 * true.
 */
package com.velvovik.adapters.google

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.cleversolutions.ads.AdError
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal class GoogleNativeAdContent(
    ad: NativeAd
) : MediationNativeAdContent() {

    /**
     * Null after destroy, which makes isExpired return true and rendering fail with NOT_READY.
     */
    private var nativeAd: NativeAd? = ad
    private var adWrapper: GoogleAdBridge? = null

    /**
     * Cached so repeated calls return the same view, and so onRenderedInView can bind it as the
     * ad's media.
     */
    private var mediaContentView: View? = null

    init {
        headline = ad.headline
        body = ad.body
        callToAction = ad.callToAction

        ad.icon?.let {
            icon = it.drawable
            iconUri = it.uri
        }

        starRating = ad.starRating
        advertiser = ad.advertiser
        store = ad.store
        price = ad.price
        adLabel = "Ad"
        hasAdChoices = true

        // Stays false unless Google media content or a first image exists. Images are read only
        // when mediaContent is null.
        hasMediaContent = false
        ad.mediaContent?.let {
            mediaContentAspectRatio = it.aspectRatio
            hasVideoContent = it.hasVideoContent()
            hasMediaContent = true

            mediaImage = it.mainImage
        } ?: ad.images.firstOrNull()?.let {
            hasMediaContent = true
            mediaImage = it.drawable
            mediaImageUri = it.uri

            // A scale of 0 or 1 is treated as unknown and replaced by the drawable's width over
            // height. For example, 1200x628 gives about 1.91.
            mediaContentAspectRatio = it.scale.toFloat()

            if ((mediaContentAspectRatio == 0f || mediaContentAspectRatio == 1f)
                && mediaImage != null
            ) {
                mediaContentAspectRatio = mediaImage!!.intrinsicWidth.toFloat() /
                        mediaImage!!.intrinsicHeight
            }
        }

        // Only video content asks for a minimum media height. Image-only or missing media leaves
        // it at 0.
        mediaContentHeightRequired = if (hasVideoContent) 120 else 0
    }

    private fun getWrappedContent(): MediationNativeAdContent? {
        return adWrapper?.ad as? MediationNativeAdContent
    }

    /**
     * Wrapped content supplies the ad choices view when present. Otherwise the size follows
     * display density, so a density of 2.75 gives a 55 px square.
     */
    override fun createAdChoicesContentView(context: Context): View {
        val content = getWrappedContent()
        if (content != null) {
            return content.createAdChoicesContentView(context)
        }

        val view = AdChoicesView(context)
        // 20dp square
        val size = (context.resources.displayMetrics.density * 20f).roundToInt()
        view.layoutParams = FrameLayout.LayoutParams(size, size)
        return view
    }

    override fun createMediaContentView(context: Context): View? {
        if (mediaContentView == null) {
            val nativeAd = nativeAd
            val mediaContent = nativeAd?.mediaContent
            // When there is no Google media content, the base result is used. If that result is
            // null, it is requested again on the next call.
            mediaContentView = if (mediaContent != null) {
                MediaView(context).apply {
                    setMediaContent(mediaContent)
                }
            } else super.createMediaContentView(context)
        }
        return mediaContentView
    }

    /**
     * Releases the Google ad and the wrapper's ad and drops both references, so later renders fail
     * and isExpired returns true.
     */
    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
        adWrapper?.destroyAd()
        adWrapper = null
    }

    override fun isExpired(): Boolean {
        if (super.isExpired() || nativeAd == null) {
            return true
        }

        // The content also expires when the wrapper's ad does; this case is logged at debug level
        // 3.
        if (adWrapper?.ad?.isExpired() == true) {
            val listener = listener
            if (listener != null && listener.isDebugLogEnabled(3)) {
                listener.debug("$sourceName: Content in Wrapper is Expired", 3)
            }
            return true
        }

        return false
    }

    /**
     * Values from wrapped content overwrite the ones read in init. adLabel falls back to "Ad", and
     * a null hasAdChoices keeps the current value. Passing null clears only the wrapper and leaves
     * the copied fields unchanged.
     */
    fun setAdWrapper(wrapper: GoogleAdBridge?) {
        adWrapper = wrapper
        val content = getWrappedContent()
        if (content != null) {
            mediaContentHeightRequired = content.mediaContentHeightRequired
            mediaContentAspectRatio = content.mediaContentAspectRatio
            hasMediaContent = content.hasMediaContent
            mediaImage = content.mediaImage
            mediaImageUri = content.mediaImageUri
            reviewCount = content.reviewCount
            adLabel = content.adLabel ?: "Ad"

            if (content.hasAdChoices != null) {
                hasAdChoices = content.hasAdChoices
            }
        }
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        // Acts only if onRenderedInView left a NativeAdView at child index 0. The wrapped
        // content's own cleanup runs first, but its errors are swallowed.
        val nativeAdView = view.getChildAt(0) as? NativeAdView ?: return
        try {
            val content = getWrappedContent()
            content?.onDetachFromView(nativeAdView, container, assets)
        } catch (e: Throwable) {
            // Failures of the wrapped content must not prevent restoring the layout
        }
        // Undoes onRenderedInView: the NativeAdView is removed, and the container is detached from
        // it and added straight back to the view.
        view.removeView(nativeAdView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // After destroy the ad cannot be shown, so the listener gets NOT_READY and the layout
        // stays untouched.
        val nativeAd = nativeAd ?: run {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // The container moves into a new NativeAdView that takes its place in the view.
        // onDetachFromView looks for that NativeAdView at child index 0.
        view.removeView(container)
        val googleAdView = NativeAdView(view.context).apply {
            addView(container)
        }
        view.addView(googleAdView)

        assets.headlineView?.let { googleAdView.headlineView = it }
        assets.bodyView?.let { googleAdView.bodyView = it }
        assets.callToActionView?.let { googleAdView.callToActionView = it }
        assets.iconView?.let { googleAdView.iconView = it }
        assets.advertiserView?.let { googleAdView.advertiserView = it }
        assets.storeView?.let { googleAdView.storeView = it }
        assets.priceView?.let { googleAdView.priceView = it }
        assets.starRatingView?.let { googleAdView.starRatingView = it }
        (assets.adChoicesView?.getChildAt(0) as? AdChoicesView)
            ?.let { googleAdView.adChoicesView = it }

        // Media is bound only if createMediaContentView already cached a view. A MediaView takes
        // the asset's scale type unless that type is CENTER_INSIDE.
        assets.mediaView?.let { mediaView ->
            val content = mediaContentView
            if (content != null) {
                when (content) {
                    is MediaView -> {
                        googleAdView.mediaView = content
                        if (mediaView.imageScaleType != ImageView.ScaleType.CENTER_INSIDE) {
                            content.setImageScaleType(mediaView.imageScaleType)
                        }
                    }

                    is ImageView -> googleAdView.imageView = content
                }
            }
        }

        // The wrapper gets only a weak reference, so it does not keep the listener alive.
        adWrapper?.setListenerRef(WeakReference(listener))
        getWrappedContent()?.onRenderedInView(googleAdView, container, assets, listener)

        // Called last, after every asset view is assigned and the wrapped content has rendered.
        googleAdView.setNativeAd(nativeAd)
    }
}
