/*
 * Exposes an app-open ad through ScreenAdContent by forwarding every property and call to one
 * AppOpenAdLoader2 built at construction. Setters go through loader methods or its request, while
 * getters read loader fields, so a value read back comes from the loader, not from this class. The
 * context can be given here or later to load.
 */
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.AppOpenAdLoader2
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

@Suppress("unused")
class CASAppOpen @JvmOverloads constructor(
    context: Context?,
    casId: String
) : ScreenAdContent {

    private val loader = AppOpenAdLoader2(context, casId)

    /**
     * Passes a null context, so one can be supplied later through load.
     */
    constructor(casId: String) : this(null, casId)

    override fun destroy() {
        loader.destroyInstance()
    }

    /**
     * Written to the request cast to ScreenAdRequest, which throws if the request is another type,
     * but read from the loader itself.
     */
    override var contentCallback: ScreenAdContentCallback?
        set(value) {
            (loader.request as ScreenAdRequest).contentCallback = value
        }
        get() = loader.contentCallback

    override val contentInfo: AdContentInfo?
        get() = loader.session

    override var onImpressionListener: OnAdImpressionListener?
        set(value) {
            loader.impressionListener = value
        }
        get() = loader.impressionListener

    override var placement: String?
        set(value) {
            loader.setPlacement(value)
        }
        get() = loader.request.placement

    override var isAutoloadEnabled: Boolean
        set(value) {
            loader.setAutoload(value)
        }
        get() = loader.autoReload

    var isAutoshowEnabled: Boolean
        set(value) {
            loader.setAutoShowEnabled(value)
        }
        get() = loader.autoShowEnabled

    override val isLoaded: Boolean
        get() = loader.isAdReady()

    override fun load(context: Context?) {
        loader.loadWithMode(context, 0)
    }

    fun show(activity: Activity?) {
        loader.showAd(activity, false)
    }
}
