package com.velvovik.adapters.exchange.configuration

import android.util.Size
import com.velvovik.adapters.exchange.api.data.AdType

/** How an exchange ad is rendered: its type, size, reward and video settings. */
class AdConfiguration {
    var adSize: Size? = null
    var adType: AdType = AdType.BANNER
        private set
    var isRewarded = false
        private set
    var isVideoEnabled = false
        private set

    @Deprecated("Set on the playback settings at show time")
    var startVideoMuted = true

    /**
     * These setters are the only way to change type, reward and video. Until called, the ad is a
     * banner, unrewarded, with video off.
     */
    fun setAdType(type: AdType) {
        adType = type
    }

    fun setRewarded(rewarded: Boolean) {
        isRewarded = rewarded
    }

    fun setVideoEnabled(enabled: Boolean) {
        isVideoEnabled = enabled
    }
}
