package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.content.banner.BannerRenderer
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A banner ad view. In a layout its size comes from `app:bannerSize`; in code from [size].
 * It loads through the mediation when attached (autoload on) or on [load], shows the network's
 * view, tells [adListener], and loads the next ad after [refreshInterval] seconds on screen
 * (0 turns refresh off; -1 takes `CAS.settings.bannerRefreshInterval`). Call [destroy] when done.
 */
open class CASBannerView : FrameLayout {
    /**
     * Set in every constructor only after super() returns, so it is still null while FrameLayout's
     * constructor runs.
     */
    internal val renderer: BannerRenderer

    /**
     * With no CAS id given, an empty one is passed.
     */
    constructor(context: Context) : this(context, "")

    constructor(context: Context, casId: String) : super(context) {
        renderer = BannerRenderer(context, this, casId, null, 0)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : super(context, attrs, defStyle) {
        renderer = BannerRenderer(context, this, "", attrs, defStyle)
    }

    /**
     * The setter casts the request to BannerAdRequest2 and throws ClassCastException for any other
     * request type.
     */
    var size: AdSize
        get() = renderer.adSize
        set(value) {
            (renderer.request as BannerAdRequest2).adSize = value
        }

    var adListener: AdViewListener?
        get() = renderer.listener
        set(value) {
            renderer.listener = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = renderer.impressionListener
        set(value) {
            renderer.impressionListener = value
        }

    var isAutoloadEnabled: Boolean
        get() = renderer.autoReload
        set(value) = renderer.setAutoload(value)

    var refreshInterval: Int
        get() = renderer.refreshInterval
        set(value) {
            // Values below -1 are clamped to -1, which takes the global setting.
            renderer.refreshInterval = maxOf(-1, value)
            // The raw value is tested: 0 cancels the refresh job, and any other value, negatives
            // included, resumes it.
            if (value == 0) renderer.refreshJob.cancelJob() else renderer.refreshJob.resume(renderer)
        }

    fun disableAdRefresh() {
        refreshInterval = 0
    }

    val isLoaded: Boolean
        get() = renderer.currentAd != null

    fun load() {
        renderer.loadWithMode(context, 0)
    }

    fun destroy() {
        renderer.destroyInstance()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no current ad, attaching calls tryStartRefresh; with one, it rechecks visibility
        // before resuming refresh.
        if (renderer.currentAd == null) renderer.tryStartRefresh() else onShownChanged()
    }

    override fun onDetachedFromWindow() {
        // Refresh is cancelled before detaching, so no refresh job keeps running for a detached
        // view.
        renderer.refreshJob.cancelJob()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onShownChanged()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        onShownChanged()
    }

    /** Refresh counts only while the banner is on screen. */
    private fun onShownChanged() {
        // The view-visibility callbacks can fire during the super constructor, before renderer is
        // assigned.
        @Suppress("SENSELESS_COMPARISON")
        if (renderer == null) return // called by the super constructor
        // Both the view tree and the window must be visible for refresh to run.
        if (isShown && windowVisibility == View.VISIBLE) renderer.refreshJob.resume(renderer)
        else renderer.refreshJob.cancelJob()
    }
}
