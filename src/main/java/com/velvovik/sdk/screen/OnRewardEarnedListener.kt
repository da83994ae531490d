package com.velvovik.sdk.screen

import com.velvovik.sdk.AdContentInfo

/** Told when the user has earned the reward of a rewarded ad. */
fun interface OnRewardEarnedListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onUserEarnedReward(info: AdContentInfo)
}
