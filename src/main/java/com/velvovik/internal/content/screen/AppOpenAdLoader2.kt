/*
 * Picks the direct mediation source for app-open ads when the slot config has no per-format
 * settings and the unit id qualifies, and otherwise returns null. Load results go to the base
 * class first and then to the request's load callback. The callback is cleared after each result,
 * so it hears about one load at most.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.AdapterStatus
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal class AppOpenAdLoader2(
    context: Context?,
    casId: String
) : ScreenAdBase(context, casId, AdFormat.APP_OPEN) {

    override fun selectDirectInfo(config: AdapterSlot): MediationSourceInfo? {
        val settings = config.slotSettings[request.format.value]
        // Any settings entry for this request's format rules out the direct source, whatever the
        // unit id holds.
        if (settings != null) return null

        // Unit ids containing '/' are served through the direct adapter
        val unitId = config.unitId
        if (unitId == null || !unitId.contains('/')) return null

        val adapter = AdapterRegistry.instance
        // If the adapter reports MISSING, a level-6 message is logged and no source is chosen, so
        // the request carries on without the direct path.
        if (adapter.checkStatus(true) == AdapterStatus.MISSING) {
            debug(
                "Ads configuration requires integration of " +
                        "${adapter.name} adapter version ${adapter.version}. " +
                        "Please contact your account manager for support.",
                6
            )
            return null
        }

        val result = MediationSourceInfo(
            adapter,
            "Direct",
            12
        )
        // The request's unit id is only overwritten on this success path, never when a null is
        // returned above.
        request.unitId = unitId
        return result
    }

    override fun onLoadFailed(error: AdError) {
        super.onLoadFailed(error)
        (request as ScreenAdRequest).adLoadCallback?.onAdFailedToLoad(error)
        (request as ScreenAdRequest).adLoadCallback = null
    }

    override fun onAdLoaded(ad: MediationAd) {
        super.onAdLoaded(ad)
        (request as ScreenAdRequest).adLoadCallback?.onAdLoaded()
        (request as ScreenAdRequest).adLoadCallback = null
    }
}
