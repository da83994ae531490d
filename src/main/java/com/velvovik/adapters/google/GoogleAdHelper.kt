/*
 * Translates between the mediation layer and the Google Mobile Ads SDK. It maps load errors to
 * AdError values, builds each AdRequest from a mediation request plus the global targeting
 * options, and reports impressions with revenue. Loaders call buildAdRequest before loading and
 * toAdError on failure. Impressions go through trackImpression, which copies revenue from a bridge
 * ad, reports at once, or schedules a delayed report that holds the ad only weakly.
 */
package com.velvovik.adapters.google

import android.os.Bundle

import com.velvovik.adapters.google.core.CoreAdOwner
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError

import java.lang.ref.WeakReference

internal object GoogleAdHelper {

    /**
     * A cause in the "com.velvovik" domain is mapped by its own code first; otherwise the
     * top-level code decides, and unmapped codes keep their message. For example, top-level code 8
     * becomes AdError(10, message), and code 1 becomes code 0 only when the message ends with the
     * missing "js" parameter text.
     */
    fun toAdError(e: LoadAdError): AdError {

        val cause = e.cause
        if (cause != null && cause.domain == "com.velvovik") {
            return when (cause.code) {
                9 -> AdError.NO_CONNECTION
                3 -> AdError.NO_FILL
                else -> AdError(cause.code, cause.message)
            }
        }
        return when (e.code) {
            1 -> {
                val isIntegrationLead = e.message.endsWith("Missing required \"js\" parameter.")
                AdError(if (isIntegrationLead) 0 else 10, e.message)
            }
            2 -> AdError.NO_CONNECTION
            8, 10, 11 -> AdError(10, e.message)
            3, 9 -> AdError.NO_FILL
            else -> AdError(0, e.message)
        }
    }

    fun buildAdRequest(
        request: MediationAdUnitRequest, callback: CoreAdOwner?
    ): AdRequest {
        val builder = AdRequest.Builder()
        val extras = Bundle(6)

        val bid = request.bidResponse
        // Query info, adaptive size and bid extras are added only without an owner or when a bid
        // response exists; an owner without a bid skips them.
        if (callback == null || bid != null) {
            request.getStrParameter("query_info_type")?.let { type ->
                extras.putString("query_info_type", type)
            }
            if (request.format.isAdView && request is MediationBannerAdRequest) {
                if (request.adSize.isAdaptive()) {
                    extras.putInt("adaptive_banner_w", request.adSize.width)
                    extras.putInt("adaptive_banner_h", request.adSize.height)
                } else if (request.adSize.isInline()) {
                    extras.putInt("inlined_adaptive_banner_w", request.adSize.width)
                    extras.putInt("inlined_adaptive_banner_h", request.adSize.height)
                }
            }
            // An empty bid string counts as no bid, so no ad string is set.
            if (bid != null && bid.isNotEmpty()) {
                builder.setAdString(bid)
            }
        }

        request.getStrParameter("gad_request_agent")?.let { agent ->
            builder.setRequestAgent(agent)
        }

        request.getStrParameter("placement_req_id")?.let { placement ->
            extras.putString("placement_req_id", placement)
        }

        // Only an explicit false adds npa; an unknown consent adds nothing.
        if (request.privacy.hasConsent(0) == false) {
            extras.putString("npa", "1")
        }
        // rdp is written only when the US opt-out state is known: 1 for opted out, 0 otherwise.
        request.privacy.isOptOutSaleUS()?.let { optOut ->
            extras.putInt("rdp", if (optOut) 1 else 0)
        }

        CAS.targetingOptions.getKeywords()?.forEach {
            builder.addKeyword(it)
        }

        CAS.targetingOptions.getContentUrl()?.let { url ->
            if (url.length in 1..511) {
                builder.setContentUrl(url)
            }
        }
        if (extras.size() > 0) {
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        // Core units with an owner are registered after every option is set and before build(),
        // and the owner keeps the returned bridge; all other requests get a fixed 15000 ms HTTP
        // timeout instead.
        if (request.getUnitLabel().startsWith("Core") && callback != null) {
            callback.bridge = RequestRegistry.registerRequest(request, builder)
        } else {
            builder.setHttpTimeoutMillis(15000)
        }
        return builder.build()
    }

    /**
     * With a bridge, the revenue is copied from it by applyAdValue. Precision 1 reports at once.
     * Otherwise, when a listener exists, the report is deferred on the main thread by
     * RequestRegistry.timeout.
     */
    fun trackImpression(ad: MediationAd, wrapper: GoogleAdBridge?) {
        if (wrapper != null) {
            applyAdValue(ad, null, wrapper)
            return
        }

        // Precision 1 reports the impression at once and skips the delayed report below.
        if (ad.revenuePrecision == 1) {
            ad.listener?.onAdImpression(ad)
            return
        }

        if (ad.listener == null) {
            return
        }
        // Reports the impression after a delay unless the ad was released
        val reference = WeakReference(ad)
        CASHandler.main(RequestRegistry.timeout) {
            reportDelayedImpression(reference)
        }
    }

    /**
     * Bridge values win over a passed AdValue, and every branch, including those that only log,
     * ends by reporting the impression.
     */
    fun applyAdValue(ad: MediationAd, value: AdValue?, wrapper: GoogleAdBridge?) {
        if (wrapper != null) {
            val sourceAd = wrapper.ad
            ad.revenuePrecision = sourceAd.revenuePrecision
            ad.costPerMille = sourceAd.costPerMille
            ad.creativeId = sourceAd.creativeId
        } else if (value != null) {
            // Google precision type to the revenue precision of the ad, 0 when unsupported
            val precisionCode = when (value.precisionType) {
                1 -> 3
                3 -> 1
                else -> 0
            }
            if (value.currencyCode == "USD" && precisionCode != 0) {
                ad.revenuePrecision = precisionCode
                // Example: USD with precisionType 3 and 2500 micros gives revenuePrecision 1 and
                // costPerMille 2.5.
                ad.costPerMille = value.valueMicros / 1000.0
                if (MediationAdFactory.isDevLogsEnabled()) {
                    ad.listener?.debug("(D) Refresh revenue ${value.valueMicros}", 2)
                }
            } else {
                ad.listener?.debug("Invalid Ad value ${value.currencyCode} precision code $precisionCode", 5)
            }
        } else {
            ad.listener?.debug("Invalid internal logic: Ad value cannot be null", 5)
        }
        ad.listener?.onAdImpression(ad)
    }

    /**
     * Returns silently when the ad was collected or its listener cleared during the delay.
     */
    private fun reportDelayedImpression(reference: WeakReference<MediationAd>) {
        val ad = reference.get() ?: return
        val listener = ad.listener ?: return
        if (MediationAdFactory.isDevLogsEnabled()) {
            listener.debug("(D) Auto impression after delay", 2)
        }
        listener.onAdImpression(ad)
    }
}
