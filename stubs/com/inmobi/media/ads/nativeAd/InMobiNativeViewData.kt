// Stand-in for the InMobi SDK: the views of a native ad that InMobi tracks.
package com.inmobi.media.ads.nativeAd

import android.view.View
import android.view.ViewGroup

class InMobiNativeViewData private constructor(val parent: ViewGroup, val views: List<View?>) {
    class Builder(private val parent: ViewGroup) {
        private val views = ArrayList<View?>()
        fun setTitleView(view: View?) = apply { views.add(view) }
        fun setCTAView(view: View?) = apply { views.add(view) }
        fun setAdvertiserView(view: View?) = apply { views.add(view) }
        fun setRatingView(view: View?) = apply { views.add(view) }
        fun setDescriptionView(view: View?) = apply { views.add(view) }
        fun setIconView(view: View?) = apply { views.add(view) }
        fun build() = InMobiNativeViewData(parent, views)
    }
}
