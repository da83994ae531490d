/*
 * Declares the shared contract for full-screen ads: loading and destroying, readiness through
 * isLoaded, and settable callbacks, placement and autoload.
 */
package com.velvovik.sdk.screen

import android.content.Context
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

interface ScreenAdContent {

    fun destroy()

    var contentCallback: ScreenAdContentCallback?

    val contentInfo: AdContentInfo?

    var onImpressionListener: OnAdImpressionListener?

    var placement: String?

    var isAutoloadEnabled: Boolean

    val isLoaded: Boolean

    /**
     * Start loading full screen advertisement.
     */
    fun load(context: Context?)

}
