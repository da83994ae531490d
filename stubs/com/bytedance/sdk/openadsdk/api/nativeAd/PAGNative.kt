// Stand-in for the Pangle SDK: native ad with plain text assets.
package com.bytedance.sdk.openadsdk.api.nativeAd

import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd

interface PAGNativeAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGImageItem(val imageUrl: String?)

class PAGNativeAdData internal constructor() {
    enum class PAGNativeMediaType { PAGNativeMediaTypeImage, PAGNativeMediaTypeVideo }

    val title = "Pangle ad"
    val description = "A stand-in native ad"
    val buttonText = "Install"
    val icon: PAGImageItem? = null
    val mediaType = PAGNativeMediaType.PAGNativeMediaTypeImage
    val mediaView: View? = null
    val adLogoView: View? = null
}

class PAGNativeAd private constructor(slotId: String) : PangleAd(slotId) {
    val nativeAdData = PAGNativeAdData()

    /** Clicks on the clickable and creative views are reported; registering shows the ad. */
    fun registerViewForInteraction(
        container: ViewGroup, clickables: List<View>, creatives: List<View>?, dislike: View?,
        listener: PAGNativeAdInteractionListener?
    ) {
        (clickables + creatives.orEmpty()).forEach { it.setOnClickListener { listener?.onAdClicked() } }
        container.post { listener?.onAdShowed() }
    }

    companion object {
        @JvmStatic
        fun loadAd(slotId: String?, listener: PAGLoadListener) = load(slotId, listener) { PAGNativeAd(it) }
    }
}
