// Stand-in for the Pangle SDK: app open ad.
package com.bytedance.sdk.openadsdk.api.open

import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.PAGLoadListener

class PAGAppOpenAd private constructor(slotId: String) : PAGFullScreenAd(slotId) {
    companion object {
        @JvmStatic
        fun loadAd(slotId: String?, listener: PAGLoadListener) = load(slotId, listener) { PAGAppOpenAd(it) }
    }
}
