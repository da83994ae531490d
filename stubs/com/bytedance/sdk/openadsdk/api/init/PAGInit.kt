// Stand-in for the Pangle SDK: start, user data and bidding tokens.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest

class PAGBidError(val code: Int, val message: String?)

interface PAGBidCallback {
    fun onBiddingTokenCollected(data: String)
    fun onBiddingTokenFailed(error: PAGBidError)
}

object PAGConfig {
    internal var userData: String? = null

    @JvmStatic
    fun setUserData(data: String?) {
        userData = data
    }
}

object PAGSdk {
    private var context: Context? = null

    @JvmStatic
    fun isInitSuccess() = context != null

    @JvmStatic
    fun getSDKVersion() = "6.5.0.0"

    /** Calls back with null on success, or with the reason: an empty app id fails. */
    @JvmStatic
    fun init(context: Context, appId: String?, onComplete: (String?) -> Unit) {
        if (appId.isNullOrEmpty()) return onComplete("App id is empty")
        this.context = context.applicationContext
        onComplete(null)
    }

    /** The token names the slot; it fails before the SDK is started or without a slot. */
    @JvmStatic
    fun getBiddingToken(context: Context, request: PAGBiddingRequest, callback: PAGBidCallback) {
        val slot = request.slotId
        when {
            !isInitSuccess() -> callback.onBiddingTokenFailed(PAGBidError(10000, "SDK not initialized"))
            slot.isNullOrEmpty() -> callback.onBiddingTokenFailed(PAGBidError(40006, "Invalid slot id"))
            else -> callback.onBiddingTokenCollected("pangle-$slot-${PAGConfig.userData.orEmpty()}")
        }
    }
}
