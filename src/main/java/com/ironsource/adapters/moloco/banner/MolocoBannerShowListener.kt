/*
 * Relays Moloco banner show events to the mediation BannerAdListener. A click becomes onAdClicked
 * and a successful show becomes onAdOpened, while hidden and show-failed events are only logged.
 */
package com.ironsource.adapters.moloco.banner

import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoBannerShowListener(
    private val listener: BannerAdListener,
) : BannerAdShowListener {

    override fun onAdClicked(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

        listener.onAdClicked()
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        // The logged code is always the AD_SHOW_ERROR code, whatever type the incoming error
        // carries; only the description comes from the error itself.
        val errorCode = MolocoAdError.ErrorType.AD_SHOW_ERROR.errorCode
        IronLog.ADAPTER_CALLBACK.error(
            "Failed to show, errorCode = %s, errorMessage = %s".format(
                errorCode,
                molocoAdError.description
            )
        )
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

        listener.onAdOpened()
    }
}
