/*
 * Creates and loads a Google AdView for a banner request, picking the Google size from the
 * request's size settings, and on load wraps the view in a GoogleBannerAd for the request. This
 * object is also the view's ad and paid-event listener; the rest of the listener behaviour comes
 * from GoogleAdListenerBase.
 */
package com.velvovik.adapters.google

import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

internal class GoogleBannerLoader(request: MediationBannerAdRequest) : GoogleAdListenerBase(request),
    MediationAdLoader {

    private var adView: AdView? = null

    init {
        val context = request.context

        val adView = AdView(context)

        // The view stays hidden when the OS blocks ads
        adView.visibility = View.VISIBLE
        // If the set value does not stick, the request fails at once and no view is kept or
        // loaded.
        if (adView.visibility != View.VISIBLE) {
            request.onFailure(AdError(2, "Ad blocked by OS"))
        } else {
            val adSize = request.adSize
            // Checks run in order: adaptive, then inline, then adSizeId; a size that is neither
            // adaptive nor inline with adSizeId 2 yields MEDIUM_RECTANGLE, and any unmatched id
            // yields BANNER.
            val googleSize = when {
                adSize.isAdaptive() -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context, adSize.width
                )
                adSize.isInline() -> AdSize.getInlineAdaptiveBannerAdSize(
                    adSize.width, adSize.height
                )
                request.adSizeId == 1 -> AdSize.LEADERBOARD
                request.adSizeId == 2 -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.BANNER
            }

            adView.setBackgroundColor(Color.TRANSPARENT)
            adView.adSize = googleSize
            adView.adUnitId = request.unitId
            adView.adListener = this
            adView.onPaidEventListener = this
            adView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            this.adView = adView

            val googleRequest = GoogleAdHelper.buildAdRequest(request, this)
            adView.loadAd(googleRequest)
        }
    }

    override fun onAdLoaded() {
        val googleAd = adView ?: return
        val request = request as? MediationBannerAdRequest ?: return

        val ad = GoogleBannerAd(googleAd)
        bindResponse(ad, googleAd.responseInfo)

        request.onSuccess(ad)
        // Dropping the view makes any later onAdLoaded return early instead of delivering a second
        // ad.
        adView = null
    }
}
