package com.velvovik.adapters.exchange.rendering.utils.helpers

import android.content.Context
import kotlin.math.roundToInt

/**
 * Results round to the nearest pixel: 25 dp at density 1.5 is 37.5, giving 38.
 */
object SizeHelper {
    /** Pixels of a size in dp on this context's screen, e.g. 50 dp at density 2.0 is 100 px. */
    fun toPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
