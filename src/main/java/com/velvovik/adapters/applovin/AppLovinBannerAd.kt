/*
 * Wraps an AppLovin MaxAdView as a banner for the mediation layer. loadAd maps the requested size
 * id to a MAX format, then builds and configures the view and starts a single load with
 * auto-refresh stopped. The MAX callbacks check the loaded ad against the request, resize the view
 * to the served size and report success. createView later hands out that same view. Impressions
 * depend on call order: a revenue callback that arrives while no listener is set raises a flag,
 * and createView replays the impression once a listener is supplied.
 */
package com.velvovik.adapters.applovin

import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class AppLovinBannerAd : AppLovinBaseAd(), MediationBannerAd, MaxAdViewAdListener {

    private var adView: MaxAdView? = null
    /**
     * Set by onAdRevenuePaid when listener is null, cleared by onAdLoaded and consumed by
     * createView, so the deferred impression is reported only once.
     */
    private var impressionPending = false

    private fun destroyView(view: MaxAdView) {
        view.destroy()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Replays the deferred impression to the listener passed in here, then clears the flag so
        // a second createView call does not report it again.
        if (impressionPending) {
            impressionPending = false
            listener.onAdImpression(this)
        }
        // Requires that loadAd created a view and that destroy has not cleared it; otherwise the
        // !! throws.
        return adView!!
    }

    override fun destroy() {
        super.destroy()
        adView?.let {
            // Destroying the view is handed to CASHandler.main, while the field is cleared at
            // once, so an onAdLoaded that arrives afterwards finds adView null and reports a load
            // failure.
            CASHandler.main { destroyView(it) }
            adView = null
        }
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        pendingRequest = request
        val data = request.forBannerAd()
        // Size ids 0, 1 and 2 map to BANNER, LEADER and MREC. Any other id, for example 3, fails
        // the request with code 10 and returns before any view exists, leaving pendingRequest set.
        val applovinFormat = when (data.adSizeId) {
            0 -> MaxAdFormat.BANNER
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> {
                request.onFailure(AdError(10, "Not supported ad size ${data.adSize}"))
                return
            }
        }
        val requestedSize = data.adSize
        val isInline = requestedSize.isInline
        // Inline sizes use the INLINE type and cap the height at the requested height. Adaptive
        // sizes that are not inline use ANCHORED with -1 as the height. Fixed sizes pass a null
        // configuration.
        val adSizeConfig =
            if (requestedSize.isAdaptive || isInline)
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(
                        if (isInline) MaxAdViewConfiguration.AdaptiveType.INLINE
                        else MaxAdViewConfiguration.AdaptiveType.ANCHORED
                    )
                    .setAdaptiveWidth(requestedSize.width)
                    .setInlineMaximumHeight(if (isInline) requestedSize.height else -1)
                    .build()
            else null

        val view = MaxAdView(request.unitId, applovinFormat, adSizeConfig)
        request.placement?.let {
            view.placement = it
        }
        view.setListener(this)
        view.setRevenueListener(this)
        view.setBackgroundColor(0)
        view.layoutParams = data.createAdaptiveAdLayout()

        if (applovinFormat === MaxAdFormat.BANNER) {
            view.setExtraParameter("force_banner", "true")
        }
        view.setLocalExtraParameter("cas_banner_size_id", data.adSizeId)
        view.setExtraParameter("disable_auto_retries", "true")
        view.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        view.setExtraParameter("disable_precache", "true")

        CAS.targetingOptions.contentUrl?.let {
            view.setExtraParameter("content_url", it)
        }
        CoreAdapterManager.getAdapterTag()?.let {
            view.setExtraParameter("dark_mode", it)
        }

        // When formatFloor returns a value, it is sent as an extra under the key shown, and
        // request.floor is stored as a local extra beside it.
        request.formatFloor()?.let {
            view.setExtraParameter("jC7Fp", it)
            view.setLocalExtraParameter("cas_floor", request.floor)
        }

        // Keys supplied by the request are sent as the strings "true" or "false", after the fixed
        // extras above.
        request.getTrueExtraKeys()?.forEach {
            view.setExtraParameter(it, "true")
        }
        request.getFalseExtraKeys()?.forEach {
            view.setExtraParameter(it, "false")
        }

        // The field is assigned before loadAd so the load callbacks can find the view.
        // Auto-refresh is stopped so the view loads once for each request.
        adView = view
        view.stopAutoRefresh()
        view.loadAd()
    }

    override fun onAdCollapsed(p0: MaxAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdExpanded(ad: MaxAd) {
        listener?.onAdShowed(this)
    }

    /**
     * super stores the mediation ad before this method clears pendingRequest. A load with no
     * outstanding request returns here without reporting anything.
     */
    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        val request = pendingRequest ?: return
        pendingRequest = null
        impressionPending = false
        val adView = adView
        if (adView == null) {
            CoreAdapterManager.handleLoadFailure(
                ad, AdError(0, "Ad loaded after View was destroyed"), request
            )
            destroy()
            return
        }

        // The check runs both ways: an MREC served for a request that is not MEDIUM_RECTANGLE
        // fails with code 10, and so does any other format served for a MEDIUM_RECTANGLE request.
        // BANNER and LEADER are not told apart.
        if ((ad.format == MaxAdFormat.MREC) != (request.format === AdFormat.MEDIUM_RECTANGLE)) {
            CoreAdapterManager.handleLoadFailure(
                ad, AdError(
                    10,
                    "Incorrect format (${ad.format.label}) loaded for (${request.format.name}) ad. " +
                            "Please verify if the ad unit ID (${ad.adUnitId}) is assigned to the correct ad format."
                ), request
            )
            destroy()
            return
        }

        val adSize = ad.size
        // A ZERO size skips resizing. The ad size is in dp and is converted with the view's
        // context, so 320x50 dp at density 2 becomes about 640x100 px.
        if (adSize != AppLovinSdkUtils.Size.ZERO) {
            val layoutParams = adView.layoutParams

            // Match the loaded ad size
            layoutParams.width = AppLovinSdkUtils.dpToPx(adView.context, adSize.width)
            layoutParams.height = AppLovinSdkUtils.dpToPx(adView.context, adSize.height)
            adView.layoutParams = layoutParams

            val appLovinAd = ad.toAppLovinAd()
            if (appLovinAd != null) {
                val actuallyView = appLovinAd.adView
                // If the inner view is already attached, it gets the same pixel size. Otherwise
                // the dp size is written into the ad object through setInternalAdValue.
                if (actuallyView != null && actuallyView.parent != null) {
                    val innerLayoutParams = actuallyView.layoutParams
                    innerLayoutParams.width = layoutParams.width
                    innerLayoutParams.height = layoutParams.height
                    actuallyView.layoutParams = innerLayoutParams
                } else {
                    setInternalAdValue(appLovinAd, "ad_view_width", adSize.width)
                    setInternalAdValue(appLovinAd, "ad_view_height", adSize.height)
                }
            }
        }
        request.forBannerAd().onSuccess(this)
    }

    /**
     * The base call still calls listener?.onAdImpression, which does nothing while listener is
     * null, so the flag set here carries the impression over to createView.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        if (listener == null) {
            impressionPending = true
        }
        super.onAdRevenuePaid(ad)
    }
}
