// Stand-in for the Yandex Mobile Ads SDK: banner sizes.
package com.yandex.mobile.ads.banner

import android.content.Context

class BannerAdSize private constructor(val width: Int, val height: Int, val isInline: Boolean) {
    companion object {
        @JvmStatic fun inline(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight, true)
        @JvmStatic fun fixed(context: Context, width: Int, height: Int) = BannerAdSize(width, height, false)
    }
}
