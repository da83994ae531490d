/*
 * Binds a CASBannerView to the shared ad content lifecycle through a BannerAdRequest2 request. The
 * view's XML attributes set the starting size, and in the layout editor a colored preview stands
 * in without any loading. When an ad loads, its view replaces the banner's children, the listener
 * is told, deferred impressions are replayed and the refresh job resumes if the banner is on
 * screen. Render or show failures clear the ad and trigger another load. Each listener callback
 * rethrows AssertionError and logs any other throwable, so a faulty listener cannot break the load
 * flow.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdShowException
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdFailureEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal class BannerRenderer(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyle: Int
) : BaseAdContent(context, BannerAdRequest2(AdFormat.BANNER, casID)) {

    val bannerView: CASBannerView? = view
    var listener: AdViewListener? = null

    val refreshJob = BannerRefreshJob(this)
    var adapterRefreshInterval = -1
    /**
     * Starts at -1, meaning unset; the refresh job then uses the global interval. selectLoader
     * overwrites it with a non-negative adapter value.
     */
    @Volatile var refreshInterval = -1

    val adSize get() = (request as BannerAdRequest2).adSize

    override val logTag: String get() = super.logTag + adSize

    init {
        val specialRequest = request as BannerAdRequest2

        if (attrs != null) {
            val customAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyle, 0
            )
            val bannerSizeType = customAttrs.getInt(
                R.styleable.CASBannerView_bannerSize,
                0
            )
            customAttrs.recycle()
            // 0 keeps the default size from the request. The other values map as 1 smart, 3
            // adaptive in screen, 4 leaderboard, 5 medium rectangle, and anything else, 2
            // included, to BANNER.
            if (bannerSizeType != 0) {
                val bannerSize = when (bannerSizeType) {
                    1 -> AdSize.getSmartBanner(context)
                    3 -> AdSize.getAdaptiveBannerInScreen(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                }

                debug(this, "Set ad size: $bannerSize", Log.DEBUG)
                specialRequest.adSize = bannerSize
            }
        }

        if (view.isInEditMode) {
            val preview = TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Banner View"
                gravity = Gravity.CENTER
            }

            // The editor preview cannot keep an adaptive size, so it is replaced with BANNER
            // before being turned into pixel dimensions.
            if (adSize.isAdaptive) {
                val defaultSize = AdSize.BANNER
                debug(this, "Set ad size: $defaultSize", Log.DEBUG)
                specialRequest.adSize = defaultSize
            }
            val previewSize = adSize.toPixels(context)
            view.addView(preview, previewSize.x, previewSize.y)
        }
    }

    fun notifyAdViewLoaded() {
        try {
            val listener = listener
            val bannerView = bannerView
            if (listener != null && bannerView != null) {
                listener.onAdViewLoaded(bannerView)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On Ad View Loaded ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    fun tryStartRefresh() {
        // Loads with mode 1 only when auto reload is on and nothing is loading, loaded or
        // displayed. It also needs a cas id or an initialized manager, because loadAd fills an
        // empty id from the manager.
        if (
            autoReload && !loading && !loaded && currentAd == null
            && (request.casId.length > 0 || CAS.manager != null)
        ) {
            loadWithMode(null, 1)
        }
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized) {
            val adapterSettings = mainAdapter.config.adapterSettings
            adapterRefreshInterval = adapterSettings.refreshInterval
            // An adapter value of -1 leaves any interval already set in place; 0 or more replaces
            // it.
            if (adapterRefreshInterval > -1) {
                refreshInterval = adapterRefreshInterval
            }
        }
    }

    override fun onLoadFailed(error: AdError) {
        // Error code 1 drops the displayed ad first, so that case always reaches the failed
        // callback below.
        if (error.code == 1) {
            clearAd(false)
        }
        // A banner that still shows its old ad reports loaded rather than failed and restarts its
        // refresh count from zero.
        if (currentAd != null) {
            // Current ad is still displayed, reset refresh timer
            refreshJob.elapsedSeconds = 0
            notifyAdViewLoaded()
        } else {
            // notify failed
            notifyAdViewFailed(error)
        }
    }

    override fun destroyAd(ad: MediationAd) {
        // Cancels refresh before removing views, so a pending refresh tick does not reload while
        // the ad is torn down.
        refreshJob.cancelJob()
        try {
            bannerView?.removeAllViews()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "Remove all child views ${Log.getStackTraceString(e)}", Log.ERROR)
        }
        super.destroyAd(ad)
    }

    override fun handleAdClicked(ad: MediationAd) {
        val listener = listener
        val bannerView = bannerView
        if (listener != null && bannerView != null) {
            listener.onAdViewClicked(bannerView)
        }
    }

    fun notifyAdViewFailed(error: AdError) {
        try {
            val listener = listener
            val bannerView = bannerView
            if (listener != null && bannerView != null) {
                listener.onAdViewFailed(bannerView, error)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "Ad View Failed ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    public override fun loadWithMode(context: Context?, mode: Int) {
        val bannerView = bannerView
        // In the editor the preview child is resized to the current ad size and success is
        // reported; no real load starts.
        if (bannerView != null && bannerView.isInEditMode) {
            val previewView = bannerView.getChildAt(0)
            if (previewView != null) {
                val layoutParams = previewView.layoutParams
                val adSize = adSize
                layoutParams.width = adSize.widthPixels(bannerView.context)
                layoutParams.height = adSize.heightPixels(bannerView.context)
                previewView.layoutParams = layoutParams
            }
            notifyAdViewLoaded()
            return
        }
        super.loadWithMode(null, mode)
    }

    override fun handleImpression(impression: AdImpression) {
        // 0x20: ad view attached flag
        if ((impression.flags and 0x20) != 0x20) {
            debug(this, "Impression callback called before ad view is attached: " +
                    impression.source.name, Log.WARN)
            return
        }

        try {
            impressionListener?.onAdImpression(impression)
            val listener = listener
            val bannerView = bannerView
            if (listener != null && bannerView != null) {
                listener.onAdViewPresented(bannerView, impression)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On Ad View impression ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    override fun onAdLoaded(ad: MediationAd) {
        val bannerView = bannerView
        // With no banner view the ad has nowhere to go, so it is destroyed and cleared.
        if (bannerView == null) {
            try {
                ad.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(this, "On Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            clearAd(false)
        } else {
            // A new ad restarts the refresh count from zero.
            refreshJob.elapsedSeconds = 0
            try {
                ad as MediationBannerAd
                ad.setListener(this)
                val view = ad.createView(request as BannerAdRequest2, this)
                CASUtils.prepareAdView(view)

                // Remove previous child views
                try {
                    bannerView.removeAllViews()
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug(this, "Remove all child ${Log.getStackTraceString(e)}", Log.ERROR)
                }
                bannerView.addView(view)
                if (view.visibility != View.VISIBLE) {
                    view.visibility = View.VISIBLE
                }
                notifyAdViewLoaded()

                // Marking the view attached comes before the replay; handleImpression would
                // otherwise discard an impression already flagged with bit 2.
                session?.apply {
                    // 0x20: ad view attached, 0x2: impression received
                    checkAndSetFlag(0x20)
                    if ((flags and 2) == 2) {
                        handleImpression(this)
                    }
                }
                session?.onShown(ad, this)

                // Refresh resumes only if the banner is attached, visible, in a visible window and
                // inside a shown parent. A banner hidden at load time waits for a later resume.
                if (bannerView.parent != null && bannerView.visibility == View.VISIBLE
                    && bannerView.windowVisibility == View.VISIBLE
                    && ((bannerView.parent as? ViewGroup)?.isShown ?: true)
                ) {
                    refreshJob.resume(this)
                    tryStartRefresh()
                } else {
                    // Invisible from start
                    debug(this, "Loaded but view is invisible", Log.DEBUG)
                }

                if (AppServices.isDebugMode() && isDebugLogEnabled(this, Log.VERBOSE)) {
                    val dump = StringBuilder()
                    dump.append("\n")
                    dumpViewTree(dump, bannerView, "", true)
                    debug(this, dump.toString(), Log.VERBOSE)
                }
            } catch (error: Throwable) {
                debug(this, "Render banner ad failed ${Log.getStackTraceString(error)}", Log.WARN)

                session?.apply {
                    val adRequest = this@BannerRenderer.request as BannerAdRequest2
                    val failEvent = AdFailureEvent(
                        16, adRequest.casId,
                        AdShowException("Render banner ad failed", error),
                        adRequest.format, source.id, unitLabel, 64
                    )
                    CASHandler.work(failEvent)
                }
                clearAd(false)
                loadWithMode(null, 3)
            }
        }
    }

    override fun handleFailedToShow(ad: MediationAd, error: AdError) {
        val logText = "Failed: $error"
        if (isDebugLogEnabled(this, Log.WARN)) {
            debug(this, "${ad.sourceName}: $logText", Log.WARN)
        }
        // A show failure clears the ad, tells the listener and then tries another load through the
        // auto-reload path.
        clearAd(false)
        notifyAdViewFailed(error)

        tryStartRefresh()
    }

    override fun loadAd(format: AdFormat) {
        // A second request while busy only logs; the running load's result still arrives through
        // the normal callbacks.
        if (loading || loaded) {
            debug(this, "Loading Ad in progress, please wait for the load response", Log.DEBUG)
        } else {
            val current = currentAd
            when (current) {
                is MediationBannerAgent -> {
                    try {
                        current.setActiveAd(false)
                        current.impressionComplete()
                    } catch (e: Throwable) {
                        if (isDebugLogEnabled(this, Log.WARN)) {
                            debug(this, "${current.sourceName}: Impression complete " +
                                    Log.getStackTraceString(e), Log.WARN)
                        }
                    }
                }
                is MediationSingleAd -> {
                    if (isDebugLogEnabled(this, Log.DEBUG)) {
                        debug(this, "${current.sourceName}: Single Ad destroy before load new ad", Log.DEBUG)
                    }
                    CASHandler.main { release(this) }
                    return
                }
            }

            // An empty cas id is taken from the manager's id when a manager exists; otherwise it
            // stays empty.
            if (request.casId.isEmpty()) {
                CAS.manager?.let {
                    request.casId = it.managerID
                }
            }

            super.loadAd(request.format)
        }
    }

    override fun clearAd(callbackToManager: Boolean) {
        // Clears requested with a manager callback are ignored here; only the false path reaches
        // the base class.
        if (callbackToManager) return
        super.clearAd(false)
    }

    companion object {

        /**
         * Clears the renderer's ad and then posts a fresh load through postLoad.
         */
        fun release(renderer: BannerRenderer) {
            renderer.clearAd(false)
            renderer.postLoad()
        }

        internal fun dumpViewTree(
            sb: StringBuilder,
            view: View,
            prefix: String,
            isTail: Boolean,
            level: Int = 1
        ) {
            // Walks at most four levels below the starting view, and only ViewGroups under level 4
            // list children. Branch glyphs pick tail or middle style, and child prefixes extend
            // with spaces or a bar.
            if (level > 4) return

            val branch = if (isTail) "└── " else "├── "
            val params = view.layoutParams

            // A view without layout params prints -1 for both width and height.
            val width = params?.width ?: -1
            val height = params?.height ?: -1
            // Only VISIBLE prints as Visible; any other visibility prints as GONE.
            val isVisible = if (view.visibility == View.VISIBLE) " Visible" else " GONE"
            val idName = if (view.id != View.NO_ID) {
                try {
                    " id=${view.resources.getResourceEntryName(view.id)}"
                } catch (_: Exception) { " id=${view.id}" }
            } else ""

            sb.append("$prefix$branch${view.javaClass.simpleName} " +
                    "(w=$width, h=$height)$idName$isVisible\n")

            if (view is ViewGroup && level < 4) {
                val childPrefix = prefix + if (isTail) "    " else "│   "
                val count = view.childCount
                for (i in 0 until count) {
                    dumpViewTree(sb, view.getChildAt(i), childPrefix,
                        i == count - 1, level + 1)
                }
            }
        }
    }
}
