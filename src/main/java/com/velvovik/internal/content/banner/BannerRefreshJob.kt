/*
 * Counts the seconds a shown banner is visible and starts a refresh load once the refresh interval
 * is reached. resume schedules the job only for a renderer with an ad on screen and no load
 * pending. Each run adds one second while the view is more than half visible, and cancelJob stops
 * the job. The renderer is held through a weak reference, and the atomic active flag makes each
 * start and each stop take effect once.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.CallbackRef
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshJob(renderer: BannerRenderer) : CASJob {

    val rendererRef = CallbackRef(WeakReference(renderer))
    val active = AtomicBoolean(false)

    @Volatile
    var elapsedSeconds = 0
    override var jobHandler: Handler? = null

    override fun isJobActive(): Boolean = active.get()

    override fun cancelJob() {
        // getAndSet lets only the first cancel log, remove the pending callback and drop the
        // handler.
        if (active.getAndSet(false)) {
            (rendererRef.reference?.get() as BannerRenderer?)?.let { renderer ->
                debug(renderer, "Refresh ad paused after $elapsedSeconds sec", Log.VERBOSE)
            }
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }
    }

    override fun run() {
        if (!active.get()) return

        val renderer = rendererRef.reference?.get() as BannerRenderer?
        val view = renderer?.bannerView
        // A vanished renderer or view, or a load already running, deactivates the job; an
        // invisible view below only skips counting and stays active.
        if (renderer == null || view == null || renderer.loading) {
            active.set(false)
            return
        }
        if (view.visibility != View.VISIBLE) {
            return
        }

        val screen = Rect()
        // Counts only when strictly more than half of each side is on screen: a 320 px wide view
        // needs at least 161 px visible.
        if (!view.getLocalVisibleRect(screen)
            || screen.width() <= view.width / 2 //PartialVisibleWidth
            || screen.height() <= view.height / 2 //PartialVisibleHeight
        ) {
            return
        }

        elapsedSeconds += 1

        // A negative renderer interval falls back to the global banner refresh setting.
        val refreshInterval = renderer.refreshInterval.takeIf { it >= 0 }
            ?: CAS.settings.bannerRefreshInterval

        // An interval of 0 never refreshes; with 30, the 30th counted run deactivates the job,
        // resets the count and reloads with mode 2.
        if (refreshInterval in 1..elapsedSeconds) {
            active.set(false)
            debug(renderer, "Refresh ad after $elapsedSeconds sec", Log.VERBOSE)
            elapsedSeconds = 0
            renderer.loadWithMode(null, 2)
        }
    }

    fun resume(renderer: BannerRenderer) {
        if (renderer.currentAd != null && !renderer.loaded && !renderer.loading) {
            val refreshInterval = renderer.refreshInterval.takeIf { it >= 0 }
                ?: CAS.settings.bannerRefreshInterval
            // Resumes only if the count has not passed the interval, and getAndSet stops a second
            // resume from scheduling the job twice.
            if (refreshInterval >= 1 && refreshInterval >= elapsedSeconds &&
                !active.getAndSet(true)) {
                debug(renderer, "Refresh ad resumed from $elapsedSeconds sec", Log.VERBOSE)
                CASHandler.main(1000, this)
            }
        }
    }
}
