/*
 * Translates Moloco interstitial load callbacks for the mediation InterstitialAdListener. A
 * failure is logged and forwarded with a mapped error type plus Moloco's code and description. A
 * success is forwarded with no arguments.
 */
package com.ironsource.adapters.moloco.interstitial

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoInterstitialLoadListener(
    private val listener: InterstitialAdListener
) : AdLoad.Listener {

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        val errorCode = molocoAdError.errorType.errorCode
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, molocoAdError.description))

        // Only AD_LOAD_FAILED maps to no fill; any other Moloco error type is reported as
        // internal, with Moloco's numeric code passed on unchanged.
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
