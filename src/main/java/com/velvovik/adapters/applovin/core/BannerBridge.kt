/*
 * Hands a loaded banner-type mediation ad to a MAX ad-view listener, building its view on the main
 * thread once loading succeeds. onAdLoadSuccess stores the ad through BaseBridge, then
 * createAdView asks the ad for its view, works out its size in dp and passes both to MAX. Any
 * failure while building turns into a load failure, and the ad is destroyed.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import android.util.Log
import android.view.View

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

internal class BannerBridge(format: AdFormat, floor: Double) : BaseBridge(format, floor) {

    var listener: MaxAdViewAdapterListener? = null

    override fun onAdClicked(ad: MediationAd) {
        listener?.onAdViewAdClicked()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onAdViewAdDisplayed()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // With no listener the result is dropped, and the ad is neither stored nor given this
        // bridge as listener.
        val listener = listener ?: return
        val bannerRequest = request.forBannerAd()
        super.onAdLoadSuccess(request, ad)
        // View creation is posted to the main thread and uses the listener captured above, even if
        // the field is cleared meanwhile.
        CASHandler.main {
            createAdView(ad, bannerRequest, this, listener)
        }
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onAdViewAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, bundle: Bundle?) {
        listener?.onAdViewAdDisplayFailed(error, bundle)
    }

    companion object {
        private fun createAdView(
            ad: MediationAd,
            request: MediationBannerAdRequest,
            bridge: BannerBridge,
            listener: MaxAdViewAdapterListener
        ) {
            try {
                val view = (ad as MediationBannerAd).createView(request, bridge)
                val layoutParams = view.layoutParams
                var width: Int
                var height: Int
                // Positive pixel sizes from the layout win and are converted to dp; at density 2.0
                // a 640x100 px layout reports 320x50. Otherwise, such as for negative match_parent
                // or wrap_content values, the requested ad size is reported.
                if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0) {
                    width = AppLovinSdkUtils.pxToDp(view.context, layoutParams.width)
                    height = AppLovinSdkUtils.pxToDp(view.context, layoutParams.height)
                } else {
                    width = request.adSize.width
                    height = request.adSize.height
                }
                if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
                val extraInfo = Bundle(3)
                extraInfo.putInt("ad_width", width)
                extraInfo.putInt("ad_height", height)
                ad.creativeId?.let { creativeID ->
                    extraInfo.putString("creative_id", creativeID)
                }
                listener.onAdViewAdLoaded(view, extraInfo)
            } catch (e: Throwable) {
                // A failed cast, a view error or a listener exception all end here. The stack
                // trace is logged only when level 6 debug logging is on, then MAX gets
                // INTERNAL_ERROR and the ad is destroyed.
                if (bridge.isDebugLogEnabled(6)) {
                    val message = "${ad.sourceName}: Create ad view failed"
                    bridge.debug(message + " " + Log.getStackTraceString(e), 6)
                }
                bridge.notifyLoadFailed(MaxAdapterError.INTERNAL_ERROR)
                ad.destroy()
            }
        }
    }
}
