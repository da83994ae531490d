/*
 * Stateless helpers shared by the Pangle adapters. They map mediation banner sizes to
 * PAGBannerSize, map Pangle error codes to AdError, forward failures to requests that may be null,
 * and copy user data from request parameters into the global PAGConfig.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError

object PangleUtils {

    fun toBannerSize(request: MediationBannerAdRequest): PAGBannerSize =
        when {
            // Adaptive and inline sizes are computed by Pangle from the requested width, plus
            // height for inline; the !! throws if Pangle returns null. Fixed sizes use adSizeId: 1
            // gives 728x90, 2 gives 300x250, and anything else 320x50.
            request.adSize.isAdaptive -> PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                request.context, request.adSize.width
            )!!

            request.adSize.isInline -> PAGBannerSize.getInlineAdaptiveBannerAdSize(
                request.adSize.width,
                request.adSize.height
            )!!

            else -> when (request.adSizeId) {
                1 -> PAGBannerSize.BANNER_W_728_H_90
                2 -> PAGBannerSize.BANNER_W_300_H_250
                else -> PAGBannerSize.BANNER_W_320_H_50
            }
        }

    fun toAdError(code: Int, message: String?): AdError {
        // Listed codes map to shared AdError constants; 40000..40034 keep the message with code
        // 10, e.g. 40006 with "bad slot" becomes "bad slot (c40006)". A null message appears as
        // "null" in the text.
        return when (code) {
            -2 -> AdError.NO_CONNECTION
            -11 -> AdError.EXPIRED
            -16, 20001 -> AdError.NO_FILL
            602, 601 -> AdError.NO_CONNECTION
            10000 -> AdError.NOT_INITIALIZED
            in 40000..40034 -> AdError(10, "$message (c$code)")
            else -> AdError(0, "$message (c$code)")
        }
    }

    fun notifyRequestFailed(request: MediationAdUnitRequest?, code: Int, message: String?) {
        request?.onFailure(toAdError(code, message))
    }

    fun applyUserData(request: MediationAdRequest) {
        val data = request.getStrParameter("pag_config_user_data")
        // When the parameter is absent, the value already in PAGConfig is left unchanged.
        if (data != null) PAGConfig.setUserData(data)
    }

    fun validateAd(request: MediationAdRequest, ad: PangleAd) {
    }
}
