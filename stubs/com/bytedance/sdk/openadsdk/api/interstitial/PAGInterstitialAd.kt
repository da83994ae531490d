// Stand-in for the Pangle SDK: interstitial ad.
package com.bytedance.sdk.openadsdk.api.interstitial

import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.PAGLoadListener

class PAGInterstitialAd private constructor(slotId: String) : PAGFullScreenAd(slotId) {
    companion object {
        @JvmStatic
        fun loadAd(slotId: String?, listener: PAGLoadListener) = load(slotId, listener) { PAGInterstitialAd(it) }
    }
}
