/*
 * Loads a single Mintegral native ad, and its work starts when it is run as a Runnable. run picks
 * the bid or the non-bid handler depending on whether the request has a bid response, and only one
 * handler is ever created. On load, the first campaign is wrapped in a MintegralNativeAd, and any
 * icon or media image still missing is fetched with that content as the callback. Errors fail the
 * request and release whichever handler exists. Impression and click callbacks go to the content's
 * listener.
 */
package com.velvovik.adapters.mintegral

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener

internal class MintegralNativeLoader(request: MediationNativeAdRequest) : MediationAdLoader,
    NativeListener.NativeAdListener, Runnable {

    private var request: MediationNativeAdRequest? = request
    private var nativeHandler: MBNativeHandler? = null
    private var bidHandler: MBBidNativeHandler? = null
    private var content: MintegralNativeAd? = null

    override fun run() {
        // Once a result has cleared the request, running the loader again does nothing.
        val request = this.request ?: return
        if (request.bidResponse != null) {
            loadBid(request)
        } else {
            loadNative(request)
        }
    }

    private fun loadNative(request: MediationNativeAdRequest) {
        // The double-bang operator throws if Mintegral returns no properties map.
        val propertiesMap = MBNativeHandler.getNativeProperties(
            request.getPlacementId(), request.unitId
        )!!
        // Asks for one campaign, which matches onAdLoaded using only campaigns[0].
        propertiesMap.put("ad_num", 1)
        propertiesMap.put("videoSupport", true)
        val handler = MBNativeHandler(propertiesMap, request.context)
        nativeHandler = handler
        request.applyWatermark(handler)
        handler.setAdListener(this)
        handler.load()
    }

    private fun loadBid(request: MediationNativeAdRequest) {
        val propertiesMap = MBBidNativeHandler.getNativeProperties(
            request.getPlacementId(), request.unitId
        )!!
        propertiesMap.put("ad_num", 1)
        propertiesMap.put("videoSupport", true)
        val handler = MBBidNativeHandler(propertiesMap, request.context)
        bidHandler = handler
        request.applyWatermark(handler)
        handler.setAdListener(this)
        handler.bidLoad(request.bidResponse)
    }

    override fun onLoggingImpression(adSpaceT: Int) {
        content?.let { it.listener?.onAdImpression(it) }
    }

    override fun onAdClick(campaign: Campaign) {
        content?.let { it.listener?.onAdClicked(it) }
    }

    override fun onAdFramesLoaded(list: List<*>) {

    }

    /**
     * Only one of the two handlers is non-null, so only the one that loaded is released.
     */
    override fun onAdLoadError(message: String) {
        request?.onFailure(message.toAdError())
        request = null

        nativeHandler?.release()
        nativeHandler = null

        bidHandler?.bidRelease()
        bidHandler = null
    }

    override fun onAdLoaded(campaigns: List<*>?, template: Int) {
        // A null or empty list takes the error path, which fails the request and releases the
        // handler.
        if (campaigns.isNullOrEmpty()) {
            onAdLoadError("Loaded zero campaigns")
            return
        }
        // Guards against a second onAdLoaded after the request has already been resolved.
        val request = this.request ?: return
        this.request = null

        val campaign = campaigns[0] as Campaign
        val content = MintegralNativeAd(
            campaign,
            request,
            nativeHandler,
            bidHandler
        )
        // The cost per mille comes from the request's floor.
        content.setCostPerMille(request.floor)
        this.content = content
        // Only one handler exists, so a bid load sets revenue precision 1 and a plain load sets 2;
        // for example, a bid load leaves nativeHandler null and so ends with precision 1.
        bidHandler?.let {
            content.setCreativeId(it.creativeIdWithUnitId)
            content.setRevenuePrecision(1)
        }
        nativeHandler?.let {
            content.setCreativeId(it.creativeIdWithUnitId)
            content.setRevenuePrecision(2)
        }

        // Images are loaded before reporting success
        if (content.iconUri != null && content.icon == null) {
            // The content object is the completion block. The icon is fetched first, and the media
            // image only when no icon is pending.
            campaign.loadIconUrlAsyncWithBlock(content)
        } else if (content.mediaImageUri != null && content.mediaImage == null) {
            campaign.loadImageUrlAsyncWithBlock(content)
        } else {
            // Nothing needs fetching, so the content is told to complete at once.
            content.loadSuccess(null, 2)
        }
    }
}
