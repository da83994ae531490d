/*
 * Holds the size state of a banner request and keeps its size, size id and ad format in step.
 * Setting a size maps its closest standard size to an id: 0 banner, 1 leaderboard, 2 medium
 * rectangle, 3 other. Unless the format is NATIVE, it also rewrites the format to match.
 * attachRequest copies size and id from another banner request, and isRequestValid then compares
 * later requests against that size.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerAdRequest2(format: AdFormat, casID: String)
    : AdRequestBase(format, casID), MediationBannerAdRequest {

    var currentAdSize: AdSize = if (format == AdFormat.MEDIUM_RECTANGLE || format == AdFormat.NATIVE) {
        AdSize.MEDIUM_RECTANGLE
    } else {
        AdSize.BANNER
    }

    final override fun getAdSize(): AdSize = currentAdSize

    final override fun setAdSize(value: AdSize) {
        run {
            // Setting an equal size does nothing, so the id and format are not recomputed.
            // Example: LEADERBOARD on a BANNER request gives id 1 and format INLINE_BANNER if the
            // size is inline, else BANNER.
            if (currentAdSize != value) {
                currentAdSize = value
                val closeSize = value.findClosestSize()
                adSizeId = when (closeSize) {
                    AdSize.BANNER -> 0
                    AdSize.LEADERBOARD -> 1
                    AdSize.MEDIUM_RECTANGLE -> 2
                    else -> 3
                }
                if (this.format != AdFormat.NATIVE) {
                    this.format = when {
                        adSizeId == 2
                                -> AdFormat.MEDIUM_RECTANGLE
                        value.isInline -> AdFormat.INLINE_BANNER
                        else -> AdFormat.BANNER
                    }
                }
            }
        }
    }

    final override fun getAdSizeId(): Int = adSizeIdValue

    fun setAdSizeId(value: Int) {
        adSizeIdValue = value
    }

    /**
     * Medium rectangle and native requests start at id 2, matching their initial MEDIUM_RECTANGLE
     * size; all other formats start at id 0.
     */
    private var adSizeIdValue: Int = if (format == AdFormat.MEDIUM_RECTANGLE || format == AdFormat.NATIVE) {
        2
    } else {
        0
    }

    final override fun createAdLayout(): ViewGroup.LayoutParams {
        return CASUtils.createAdLayoutParams(currentAdSize, context, adSizeId)
    }

    final override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return CASUtils.createAdaptiveLayoutParams(currentAdSize, context)
    }

    final override fun onSuccess(ad: MediationBannerAd) {
        onAdLoaded(ad, null)
    }

    final override fun isRequestValid(request: AdRequest2): Boolean {
        return if (request is MediationBannerAdRequest) {
            // A banner request passes only if it fits inside the current size on both axes; a
            // request larger in either dimension fails, and non-banner requests always pass.
            request.adSize.width <= currentAdSize.width && request.adSize.height <= currentAdSize.height
        } else {
            true
        }
    }

    final override fun attachRequest(request: AdRequest2) {
        super.attachRequest(request)
        if (request is MediationBannerAdRequest) {
            currentAdSize = request.adSize
            adSizeId = request.adSizeId
        }
    }
}
