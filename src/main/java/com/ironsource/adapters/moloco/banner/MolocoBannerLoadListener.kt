/*
 * Adapts Moloco banner load results to the mediation BannerAdListener. A failure is logged and
 * turned into an adapter error type. A success hands the listener the banner view and layout
 * parameters given at construction. Because those two values are fixed per instance, each listener
 * serves the one banner it was built with.
 */
package com.ironsource.adapters.moloco.banner

import android.widget.FrameLayout

import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoBannerLoadListener(
    private val listener: BannerAdListener,
    private val layoutParams: FrameLayout.LayoutParams,
    private val bannerAdView: Banner
) : AdLoad.Listener {

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        val errorCode = molocoAdError.errorType.errorCode
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, molocoAdError.description))

        // Only AD_LOAD_FAILED is reported as no fill. Every other Moloco error type becomes
        // internal, while the numeric code stays Moloco's own.
        val adapterErrorType = when (molocoAdError.errorType) {
            MolocoAdError.ErrorType.AD_LOAD_FAILED -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }

        listener.onAdLoadFailed(adapterErrorType, errorCode, molocoAdError.description)
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

        listener.onAdLoadSuccess(bannerAdView, layoutParams)
    }
}
