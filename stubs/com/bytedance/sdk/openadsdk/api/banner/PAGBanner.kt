// Stand-in for the Pangle SDK: banner sizes and the banner ad, a plain text view.
package com.bytedance.sdk.openadsdk.api.banner

import android.content.Context
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd

class PAGBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
        @JvmField val BANNER_W_728_H_90 = PAGBannerSize(728, 90)
        @JvmField val BANNER_W_300_H_250 = PAGBannerSize(300, 250)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): PAGBannerSize? =
            if (width > 0) PAGBannerSize(width, if (width >= 728) 90 else 50) else null

        @JvmStatic
        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int): PAGBannerSize? =
            if (width > 0 && maxHeight > 0) PAGBannerSize(width, maxHeight) else null
    }
}

class PAGBannerAd private constructor(context: Context, slotId: String, val size: PAGBannerSize) : PangleAd(slotId) {
    private val view = TextView(context).apply {
        text = "Pangle banner"
        setOnClickListener { interactionListener?.onAdClicked() }
        post { interactionListener?.onAdShowed() }
    }

    fun getBannerView(): View = view

    /**
     * Empty here, whereas Pangle's destroy releases the banner.
     */
    fun destroy() {}

    companion object {
        @JvmStatic
        fun loadAd(context: Context, slotId: String?, size: PAGBannerSize, listener: PAGLoadListener) =
            load(slotId, listener) { PAGBannerAd(context, it, size) }
    }
}
