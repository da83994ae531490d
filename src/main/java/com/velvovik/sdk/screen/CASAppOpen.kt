package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.zv
import com.velvovik.internal.content.screen.zz
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * App-open ad facade; every call is delegated to the zz loader created from the given context and
 * CAS ID.
 */
@Suppress("unused")
class CASAppOpen @JvmOverloads constructor(
    context: Context?,
    casId: String
) : ScreenAdContent {

    private val loader = zz(context, casId)

    /**
     * The context may be null here and supplied later through load.
     */
    constructor(casId: String) : this(null, casId)

    override fun destroy() {
        loader.zy()
    }

    /**
     * The setter assumes loader.zr is a zv and throws ClassCastException otherwise.
     */
    override var contentCallback: ScreenAdContentCallback?
        set(value) {
            (loader.zr as zv).zh = value
        }
        get() = loader.zd()

    override val contentInfo: AdContentInfo?
        get() = loader.zd

    override var onImpressionListener: OnAdImpressionListener?
        set(value) {
            loader.ze = value
        }
        get() = loader.ze

    override var placement: String?
        set(value) {
            loader.zz(value)
        }
        get() = loader.zr.placement

    override var isAutoloadEnabled: Boolean
        set(value) {
            loader.zr(value)
        }
        get() = loader.zb

    /**
     * Not part of ScreenAdContent; only the app-open ad exposes this flag.
     */
    var isAutoshowEnabled: Boolean
        set(value) {
            loader.zs(value)
        }
        get() = loader.zn

    override val isLoaded: Boolean
        get() = loader.zb()

    override fun load(context: Context?) {
        loader.zz(context, 0)
    }

    fun show(activity: Activity?) {
        // The activity may be null; the false flag is passed on unchanged to the loader.
        loader.zz(activity, false)
    }
}
