/*
 * Binds one mediation native ad into a CASNativeView through a FrameLayout container that this
 * binder owns, and holds off impression tracking until the view is in a window. bindAd first
 * detaches whatever content was bound before, using the view recorded in that content's tracker.
 * populateAd then clears old click listeners, moves the container into the view and fills each
 * group of assets. It also clears `registered`. trackView then runs once for that binding, either
 * at once or later from onViewAttached. It asks the mediation ad to render, records the view in
 * the wrapper's tracker and reports whether the ad was shown or failed.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdShowException
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import java.lang.ref.WeakReference

internal class NativeAdBinder(context: Context) : DebugUnit {

    override val logTag: String
        get() = "Native Ad View"

    @JvmField
    val adContainer = FrameLayout(context)

    @JvmField
    var boundAd: MediationNativeAdContent? = null

    @JvmField
    var boundContent: NativeAdContentWrapper? = null

    @JvmField
    var adSize: AdSize? = null

    /**
     * Starts true, so trackView does nothing until populateAd sets it to false. bindAd sets it
     * back to true before rebinding, so content that is cleared without being populated is never
     * tracked.
     */
    @JvmField
    var registered = true

    // Wrap-content dimensions take the ad size when it is known, other dimensions match the parent.
    fun createLayoutParams(params: ViewGroup.LayoutParams?): FrameLayout.LayoutParams {
        if (params == null) {
            return FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Example: width WRAP_CONTENT with an adSize set becomes the ad's pixel width; with no
        // adSize it stays WRAP_CONTENT; a fixed width such as 300 becomes MATCH_PARENT. Height
        // follows the same rules.
        var width = params.width
        if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            adSize?.let { width = it.widthPixels(adContainer.context) }
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        var height = params.height
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            adSize?.let { height = it.heightPixels(adContainer.context) }
        } else {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        return FrameLayout.LayoutParams(width, height)
    }

    /**
     * Entry point for tracking that populateAd postponed because the view was not yet attached.
     * The trackView guard makes repeated attach calls harmless.
     */
    fun onViewAttached(view: CASNativeView) {
        trackView(view)

        // The selected state is set two seconds later on the main handler, after the view has been
        // attached.
        CASHandler.main(2000) {
            selectView(view)
        }

        if (!view.isHardwareAccelerated) {
            debug(
                "Attached to non-hardware accelerated window: some native ad views require hardware accelerated Activities to render properly.",
                Log.INFO
            )
        }
    }

    fun detachAd(view: CASNativeView, ad: MediationNativeAdContent) {
        try {
            // Acts only when `ad` is the bound ad, compared by identity. boundAd is cleared before
            // onDetachFromView, so it is cleared even if that call throws.
            if (boundAd === ad) {
                boundAd = null
                if (isDebugLogEnabled(Log.VERBOSE)) {
                    debug(ad.sourceName + ": Detach Ad Content", Log.VERBOSE)
                }

                ad.onDetachFromView(view, adContainer, view)
            }
        } catch (e: Throwable) {
            // AssertionError is rethrown; any other failure is only logged, so detaching never
            // breaks the caller.
            if (e is AssertionError) throw e
            debug("Detach from view error " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    fun populateAd(
        view: CASNativeView,
        ad: MediationNativeAdContent,
        position: Int,
        populateAll: Boolean
    ) {
        // Rebinding an equal ad returns early and leaves listeners, layout and `registered`
        // unchanged. A different bound ad is detached first.
        boundAd?.let {
            if (it == ad) {
                return
            }
            detachAd(view, it)
        }
        boundAd = ad
        // Listeners left by an earlier ad are removed from the root and from every clickable view
        // before the new ad is bound.
        if (view.hasOnClickListeners()) {
            view.setOnClickListener(null)
        }
        for (clickView in view.clickableViews) {
            if (clickView.hasOnClickListeners()) {
                clickView.setOnClickListener(null)
            }
        }

        // The container is moved only when it is not already a child of this view. The view's
        // other children are removed, and the container is taken from any other parent first.
        if (adContainer.parent != view) {
            view.removeAllViewsInLayout()
            view.requestLayout()
            CASUtils.detachFromParent(adContainer)
            view.addView(adContainer)
        }

        // Each asset group is bound in its own try block, so a failure in one still lets the
        // others populate. Failures are logged, and AssertionError is rethrown.
        try {
            NativeAdViewBinder.addAdChoicesView(view, adContainer, position, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Choices asset " + Log.getStackTraceString(e), Log.ERROR)
        }

        try {
            NativeAdViewBinder.bindMediaView(view, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Media asset " + Log.getStackTraceString(e), Log.ERROR)
        }

        // Text assets are bound only when the caller asks for all assets; ad choices, media, icon
        // and rating are always bound.
        if (populateAll) {
            try {
                NativeAdViewBinder.bindAssetViews(view, ad)
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                debug("Populate Ad Text assets " + Log.getStackTraceString(e), Log.ERROR)
            }
        }

        try {
            NativeAdViewBinder.bindIconView(view, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Icon assets " + Log.getStackTraceString(e), Log.ERROR)
        }

        try {
            NativeAdViewBinder.setStarRatingVisible(view.starRatingView, ad.starRating)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Star Rating assets " + Log.getStackTraceString(e), Log.ERROR)
        }

        // Only for ad sizes with a height below 50. Example: height 32 and an empty body hide the
        // body divider; a non-empty body shows it.
        adSize?.let { size ->
            if (size.height < 50) {
                view.findViewById<View?>(R.id.cas_native_body_divider)?.let {
                    it.visibility = if (ad.body.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            }
        }

        // Arms trackView to run once for this binding.
        registered = false

        // When the view is not attached, onViewAttached calls trackView later.
        if (view.isAttachedToWindow) {
            trackView(view)
        } else {
            debug("The ad registration postponed until the view is attached to the window", Log.DEBUG)
        }

    }

    fun trackView(view: CASNativeView) {
        // `registered` is set before the listener and expiry checks. A skipped attempt is
        // therefore not retried until the next populateAd.
        if (registered) return
        registered = true
        val ad = boundAd ?: return
        val listener = ad.listener
        if (listener == null) {
            if (isDebugLogEnabled(Log.WARN)) {
                debug(
                    ad.sourceName + ": Track Native Ad View skipped with mediation ad listener lost",
                    Log.WARN
                )
            }
            return
        }

        // An expired ad is reported to its listener instead of being rendered.
        // NativeAdContentWrapper turns this into a failed show.
        if (ad.isExpired) {
            listener.onAdExpired(ad)
            return
        }

        // Set only when onRenderedInView returns normally; onAdShowed depends on it.
        var rendered = false
        try {
            ad.onRenderedInView(view, adContainer, view, listener)
            rendered = true
            // The wrapper keeps this view so that a later bindAd or destroy can detach the ad from
            // it.
            boundContent?.let { it.tracker.ref = WeakReference(view) }
        } catch (e: UnsupportedOperationException) {
            listener.onAdFailedToShow(ad, AdError(0, "The ad may have already been destroyed"))
        } catch (e: Throwable) {
            listener.onAdFailedToShow(
                ad, AdShowException(
                    e.message ?: "The Native ad render failed", e
                )
            )
        }

        // This runs whether or not rendering succeeded. A container with no parent goes into the
        // view's first child when that child is a ViewGroup, otherwise into the view. If the
        // container sits in some other parent, that parent's background is made transparent.
        val oldParent = adContainer.parent as? ViewGroup
        if (oldParent == null) {
            (view.getChildAt(0) as? ViewGroup)?.addView(adContainer) ?: view.addView(adContainer)
        } else if (oldParent != view) {
            oldParent.setBackgroundColor(Color.TRANSPARENT)
        }

        // Reported only when the render succeeded.
        if (rendered) listener.onAdShowed(ad)
    }

    fun bindAd(content: NativeAdContent?, view: CASNativeView, populateAll: Boolean) {
        // Setting this first means a trackView call that arrives during rebinding does nothing.
        registered = true
        boundContent?.let {
            // Earlier content is detached through the renderer of the view where it was last
            // rendered. That view may belong to another binder.
            val oldView = it.tracker.ref?.get() as CASNativeView?
            if (oldView != null) {
                it.tracker.ref = null
                oldView.renderer.detachAd(oldView, it.mediationAd)
            }
        }

        // Content that is not a NativeAdContentWrapper, null included, only clears both bindings.
        // The view and the container are left as they are.
        val wrapper = content as? NativeAdContentWrapper
        if (wrapper == null) {
            boundContent = null
            boundAd = null
            return
        }
        val ad = wrapper.mediationAd

        if (isDebugLogEnabled(Log.VERBOSE)) {
            debug(ad.sourceName + ": Bind Ad Content", Log.VERBOSE)
        }
        boundContent = wrapper

        populateAd(view, wrapper.mediationAd, wrapper.position, populateAll)
    }

    companion object {
        private fun selectView(view: CASNativeView) {
            view.isSelected = true
        }
    }
}
