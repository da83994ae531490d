/*
 * Exposes a loaded MAX native ad as MediationNativeAdContent. The constructor copies the text and
 * image assets, and syncWrappedContent can later overlay fields from nested content the MAX ad
 * carries. onRenderedInView replaces the mediation container with a TrackedNativeAdView bound to
 * the asset view ids and asks the loader to render into it, and onDetachFromView undoes that swap.
 * The MaxAd reference is the shared state: destroy clears it and releases the ad through the
 * loader, after which isExpired returns true and the loader's lookup drops this wrapper.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.velvovik.adapters.applovin.core.NativeAdContentSource
import com.velvovik.adapters.applovin.core.NativeBridge
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError

import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal class NativeAdContentWrapper(
    ad: MaxNativeAd,
    info: MaxAd,
    private val loader: AppLovinNativeAdLoader
) : MediationNativeAdContent() {

    /**
     * Set to null on destroy; the loader treats a null value as a destroyed wrapper when pruning.
     */
    private var maxAd: MaxAd? = info
    private var wrappedContent: MediationNativeAdContent? = null

    init {
        headline = ad.title
        body = ad.body
        advertiser = ad.advertiser
        callToAction = ad.callToAction
        starRating = ad.starRating
        adLabel = "Ad"
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        mediaContentHeightRequired = 0
        hasVideoContent = ad.mediaView != null
        // Starts as the video flag and becomes true below if a main image exists.
        hasMediaContent = hasVideoContent
        hasAdChoices = ad.optionsView != null

        val icon = ad.icon
        if (icon != null) {
            this.icon = icon.drawable
            iconUri = icon.getUri()
        }

        val image = ad.mainImage
        if (image != null) {
            mediaImage = image.drawable
            mediaImageUri = image.getUri()
            hasMediaContent = true
        }
    }

    /**
     * The MAX binder locates views by id, so views without one get a generated id; a missing view
     * maps to NO_ID.
     */
    private fun ensureViewId(view: View?): Int {
        if (view == null) return View.NO_ID
        if (view.id == View.NO_ID) view.id = View.generateViewId()
        return view.id
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val contentView = maxAd?.nativeAd?.optionsView?.let {
            // An Android view can have only one parent, so the options view is detached from any
            // earlier host before it is re-added.
            try {
                (it.parent as? ViewGroup)?.removeView(it)
            } catch (ignored: Throwable) { }
            FrameLayout(context).apply {
                addView(it)
                // Fixed 15dp square, for example 30 px at density 2.0.
                val size = (context.resources.displayMetrics.density * 15f).roundToInt()
                layoutParams = FrameLayout.LayoutParams(size, size)
            }
        }
        return contentView
    }

    override fun createMediaContentView(context: Context): View? {
        val contentView = maxAd?.nativeAd?.mediaView
        return contentView ?: super.createMediaContentView(context)
    }

    /**
     * Clearing maxAd before releasing it makes a repeated destroy a no-op.
     */
    override fun destroy() {
        super.destroy()
        maxAd?.let {
            maxAd = null
            loader.nativeAdLoader.destroy(it)
        }
    }

    /**
     * Expired if the base says so, the MAX ad or its native assets are gone, MAX marks the ad
     * expired, or wrapped content has expired.
     */
    override fun isExpired(): Boolean {
            if (super.isExpired()) return true
            val ad = maxAd?.nativeAd
            if (ad == null) {
                listener?.let {
                    val message = if (maxAd == null) "AL Ad Info not found" else "AL Native Ad not found"
                    if (it.isDebugLogEnabled(3)) it.debug("$sourceName: $message", 3)
                }
                return true
            }
            if (ad.isExpired) return true

            val content = wrappedContent
            if (content != null && content.isExpired) {
                listener?.let {
                    if (it.isDebugLogEnabled(3)) it.debug("$sourceName: Content in Wrapper is Expired", 3)
                }
                return true
            }
            return false
        }
    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)

        // Acts only when onRenderedInView has put a TrackedNativeAdView in place.
        val content = view.getChildAt(0) as? TrackedNativeAdView ?: return

        // A failure in wrapped content is logged so the view swap below still runs.
        try {
            wrappedContent?.onDetachFromView(content, container, assets)
        } catch (ex: Throwable) {
            Log.e("CAS.AI", "onDetachFromView failed", ex)
        }

        // Restores container as view's child, first removing it from any other parent.
        view.removeView(content)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val info = maxAd

        // Rendering needs native assets; without them the show fails as not ready.
        if (info?.nativeAd == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // The binder is built around container, and the resulting TrackedNativeAdView is added to
        // view in its place.
        view.removeView(container)

        val builder = MaxNativeAdViewBinder.Builder(container)
            .setTitleTextViewId(ensureViewId(assets.headlineView))
            .setBodyTextViewId(ensureViewId(assets.bodyView))
            .setCallToActionButtonId(ensureViewId(assets.callToActionView))
            .setAdvertiserTextViewId(ensureViewId(assets.advertiserView))
            .setIconImageViewId(ensureViewId(assets.iconView))
            .setMediaContentViewGroupId(ensureViewId(assets.mediaView))
            .setOptionsContentViewGroupId(ensureViewId(assets.adChoicesView?.getChildAt(0)))

        val bindView = TrackedNativeAdView(builder.build(), view.context)
        view.addView(bindView)
        // A failed MAX render is thrown rather than reported through onAdFailedToShow.
        if (!loader.nativeAdLoader.render(bindView, info)) {
            throw Exception("Internal AppLovinSdk native ad render exception")
        }

        // The wrapped content's bridge is pointed weakly at the current show listener before
        // rendering is forwarded to it.
        wrappedContent?.let { content ->
            (content.listener as? NativeBridge)?.listenerRef = WeakReference(listener)
            content.onRenderedInView(bindView, container, assets, listener)
        }
    }

    fun getMaxAd() = maxAd

    fun getWrappedContent(): MediationNativeAdContent? = wrappedContent

    /**
     * Runs only when the MAX native ad is a NativeAdContentSource; hasAdChoices is overwritten
     * only when the wrapped value is not null.
     */
    fun syncWrappedContent() {
        val content = maxAd?.nativeAd
        if (content is NativeAdContentSource) {
            val wrap = content.content
            wrappedContent = wrap
            hasVideoContent = wrap.hasVideoContent
            mediaContentHeightRequired = wrap.mediaContentHeightRequired
            reviewCount = wrap.reviewCount
            adLabel = wrap.adLabel
            price = wrap.price
            store = wrap.store
            wrap.hasAdChoices?.let { hasAdChoices = it }
        }
    }
}
