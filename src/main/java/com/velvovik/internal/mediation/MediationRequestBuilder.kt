package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.ContentParams
import com.velvovik.internal.content.banner.BannerAdRequest2
import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.main.MainAdManager
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

/** What the mediation builds for the adapters (MediationAdFactory): requests and extras. */
internal object MediationRequestBuilder : MediationAdFactory.Builder {
    private fun newRequest(format: AdFormat, casId: String): AdRequestBase =
        if (format.isAdView || format == AdFormat.NATIVE) BannerAdRequest2(format, casId) else ScreenAdRequest(format, casId)

    /** A request of the format on the CAS id last loaded through a core unit. */
    override fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest =
        newRequest(format, MainAdManager.activeCasId ?: "")

    /** The request that loads a won bid's content through the bid's network, answering the callback. */
    override fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdContentRequest {
        // The request must be an AdRequest2, or this cast throws.
        val content = (request as AdRequest2).createContent()
        content.bidResponse = bid.bidResponse
        // A unit's own source is kept; the bid's source id is used only when the content has none.
        if (content.unit == null) content.setSourceId(bid.sourceId)
        content.setLoadCallback(callback)
        return content
    }

    override fun buildExtras(sourceId: Int, label: String, tag: String): MediationParameters =
        ContentParams(null, label, tag, MediationFactory.getOrCreate(sourceId))
}
