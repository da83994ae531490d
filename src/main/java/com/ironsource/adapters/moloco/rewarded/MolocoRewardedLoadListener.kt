/*
 * Forwards Moloco rewarded load callbacks to the mediation RewardedVideoAdListener.
 * MolocoRewardedAdapter builds one of these for each load and passes it to the ad's load call. A
 * failure is logged and forwarded with a mapped error type plus Moloco's code and description.
 */
package com.ironsource.adapters.moloco.rewarded

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

class MolocoRewardedLoadListener(
    private val listener: RewardedVideoAdListener
) : AdLoad.Listener {

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        val errorCode = molocoAdError.errorType.errorCode
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, molocoAdError.description))

        // AD_LOAD_FAILED becomes no fill and any other error type becomes internal, the same
        // mapping the banner and interstitial load listeners use.
        val adapterErrorType = when (molocoAdError.errorType) {
            MolocoAdError.ErrorType.AD_LOAD_FAILED -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }

        listener.onAdLoadFailed(adapterErrorType, errorCode, molocoAdError.description)
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }
}
