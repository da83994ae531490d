/*
 * Polls on the main thread whether a view is on screen and reports a view impression to its ad
 * after two visible checks. Construction posts the first check immediately. Each run either counts
 * a visible check or reschedules itself 250 ms later, and it stops once the view or ad is gone,
 * the ad has expired, or close is called. Both references are weak, so tracking does not keep the
 * view or the ad alive.
 */
package com.velvovik.internal.content

import android.graphics.Rect
import android.view.View
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.base.CASHandler
import java.io.Closeable
import java.lang.ref.WeakReference

internal class ImpressionTracker(
    view: View,
    adContent: MediationAdBase
) : Runnable, Closeable {

    private val viewRef = WeakReference(view)
    private val adContentRef = WeakReference(adContent)
    private var remainingChecks = 2L
    private val visibleRect = Rect()

    init {
        CASHandler.mainHandler.post(this)
    }

    override fun close() {
        if (remainingChecks <= 0L) return
        remainingChecks = 0L
        viewRef.clear()
        CASHandler.mainHandler.removeCallbacks(this)
    }

    override fun run() {
        val currentView = viewRef.get() ?: return
        val currentAdContent = adContentRef.get()
        if (currentAdContent == null || currentAdContent.isExpired) return
        if (currentView.getGlobalVisibleRect(visibleRect)) {
            // Only visible checks count toward the two, and they need not be consecutive.
            remainingChecks--
            if (remainingChecks <= 0L) {
                // View is fully impressed
                currentAdContent.onViewImpression(currentView)
                currentAdContent.internalImpressionTracker = false
                return
            }
        }

        // if view is still visible or not visible but not yet fully impressed, schedule next check
        CASHandler.mainHandler.postDelayed(this, 250L)
    }

}
