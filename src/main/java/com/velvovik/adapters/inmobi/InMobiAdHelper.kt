/*
 * Translates between InMobi SDK results and the mediation layer. It maps request statuses to
 * AdError and copies creative id and CPM from AdMetaInfo onto mediation ads. It also builds the
 * extras maps that loaders pass to InMobi through setExtras, and checks whether a WebView provider
 * is installed. completeBidRequest finishes a bidding request when InMobi reports a fetch, while
 * applyBidInfo decorates a freshly loaded ad. Signal params add banner size keys on top of the
 * unit keys only for ad-view formats.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

internal object InMobiAdHelper {

    /**
     * Returns true only when the request is a bid request and the ad is a bid: it then fills
     * creative id and CPM and reports success, so callers know they may drop their references. Any
     * other pair returns false and leaves the request pending.
     */
    fun AdMetaInfo.completeBidRequest(ad: MediationAd?, request: MediationAdUnitRequest?): Boolean {
        if (request !is MediationAdBidRequest || ad !is MediationAdBid) return false

        ad.setCreativeId(creativeID)
        ad.setCostPerMille(bid)
        ad.setRevenuePrecision(1)

        request.onSuccess(ad)
        return true
    }

    fun InMobiAdRequestStatus.toAdError(): AdError {
        // Three codes map to specific library errors, the five grouped codes share code 10, and
        // every other code gets 0, each carrying the SDK message.
        return when (statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdError.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> AdError.NO_CONNECTION
            InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> AdError.EXPIRED

            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID,
            InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
            InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
            InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR ->
                AdError(10, message)
            else -> AdError(0, message)
        }
    }

    fun buildSignalParams(request: MediationAdSignalRequest): HashMap<String, String> {
        if (request.format.isAdView) {
            return buildBannerParams(request.forBannerAd())
        } else {
            return buildUnitParams(request)
        }
    }

    fun buildUnitParams(request: MediationAdUnitRequest): HashMap<String, String> {
        val params = HashMap<String, String>()
        // A null COPPA flag counts as not applying, so only an explicit true gives "1".
        params["coppa"] = if (request.privacy.isAppliesCOPPA() == true) "1" else "0"
        // Mediation platform identifier and its SDK version
        params["tp"] = request.getStrParameter("cas_mediation") ?: "c_casai"
        // Request parameters override both defaults, and the fallback version is read from CAS at
        // each call.
        params["tp-ver"] = request.getStrParameter("cas_mediation_sdk_ver") ?:
                CAS.getSDKVersion()

        return params
    }

    fun buildBannerParams(request: MediationBannerAdRequest): HashMap<String, String> {
        val params = buildUnitParams(request)
        params.putAdSizeParams(request)
        return params
    }

    /**
     * Creative id is always copied, but a zero or negative bid leaves cost and precision unset;
     * with a positive bid, precision is 1 when the request carried a bid response and 2 otherwise.
     */
    fun AdMetaInfo.applyBidInfo(ad: MediationAd, request: MediationAdUnitRequest) {
        ad.setCreativeId(creativeID)

        if (bid > 0.0) {
            ad.setCostPerMille(bid)

            val p = if (request.bidResponse != null) {
                1
            } else {
                2
            }
            ad.setRevenuePrecision(p)
        }
    }

    private fun HashMap<String, String>.putAdSizeParams(request: MediationBannerAdRequest) {
        // Size id 2 gets no size keys at all.
        if (request.adSizeId == 2) return

        val adSize = request.adSize
        // Adaptive wins when both flags are set, and neither flag returns without adding keys; an
        // inline 320 by 50 size gives ab-type "inline" and ab-ad-slot "320x50".
        val type = if (adSize.isAdaptive) "anchored" else if (adSize.isInline) "inline" else return

        put("ab-type", type)
        put("ab-ad-slot", adSize.width.toString() + "x" + adSize.height.toString())
    }

    /**
     * Any throwable, including a reflection failure, gives false.
     */
    fun isWebViewAvailable(context: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebView.getCurrentWebViewPackage() != null
        } else {
            // Older versions expose the WebView provider only through hidden framework classes
            val loadedPackageInfo: Any? =
                Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo")
                    .invoke(null)
            // A loaded package info means a WebView provider is already loaded in this process.
            if (loadedPackageInfo != null) {
                true
            } else {
                val currentWebViewPackageName =
                    Class.forName("android.webkit.WebViewUpdateService")
                        .getMethod("getCurrentWebViewPackageName").invoke(null) as? String
                if (currentWebViewPackageName != null) {
                    // getPackageInfo throws when the named package is not installed, and the catch
                    // below turns that into false.
                    context.packageManager.getPackageInfo(
                        currentWebViewPackageName,
                        0
                    )
                    true
                } else false
            }
        }
    } catch (e: Throwable) {
        false
    }
}
