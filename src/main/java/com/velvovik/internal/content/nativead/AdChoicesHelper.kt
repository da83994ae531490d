/*
 * Builds a tappable AdChoices icon for a native ad and reports each tap, with its casId, to the
 * shared AdChoices click tracker.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R

object AdChoicesHelper {

    fun createAdChoicesView(context: Context, casId: String?): ImageView? {
        // Without a casId there is nothing to attribute a click to, so no icon is made. Callers
        // must handle null, which is also returned when the drawable fails to load.
        if (casId.isNullOrEmpty()) return null
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.cas_ad_choices, context.theme)
            ?: return null
        // 15 dp converted to whole pixels with rounding: at density 2.0, 15 * 2 + 0.5 = 30.5,
        // giving a 30 px square.
        val size = (context.resources.displayMetrics.density * 15 + 0.5f).toInt()
        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageDrawable(drawable)
            tag = "ad_choices"
            setOnClickListener { onAdChoicesClicked(casId, it) }
            layoutParams = FrameLayout.LayoutParams(size, size)
        }
    }

    private fun onAdChoicesClicked(casId: String, view: View) {
        AppServices.adChoicesTracker.trackAdChoicesClick(casId)
    }
}
