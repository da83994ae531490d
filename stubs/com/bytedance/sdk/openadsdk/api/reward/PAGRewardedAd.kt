// Stand-in for the Pangle SDK: rewarded ad; closing it earns the reward.
package com.bytedance.sdk.openadsdk.api.reward

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.PAGLoadListener

interface PAGRewardedAdInteractionListener : PAGAdInteractionListener {
    fun onUserEarnedReward()
}

class PAGRewardedAd private constructor(slotId: String) : PAGFullScreenAd(slotId) {
    override fun onClosed() {
        (interactionListener as? PAGRewardedAdInteractionListener)?.onUserEarnedReward()
    }

    companion object {
        @JvmStatic
        fun loadAd(slotId: String?, listener: PAGLoadListener) = load(slotId, listener) { PAGRewardedAd(it) }
    }
}
