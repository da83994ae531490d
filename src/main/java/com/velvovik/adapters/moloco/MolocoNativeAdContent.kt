/*
 * Exposes the assets of a loaded Moloco native ad as mediation native content. After rendering, it
 * registers the clickable views and the ad view for its own click and impression handling.
 * onViewImpression and onClick pass these events to the NativeAd, and the ad's interaction
 * callbacks then notify the mediation listener.
 */
package com.velvovik.adapters.moloco

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.moloco.sdk.publisher.NativeAd

internal class MolocoNativeAdContent(
    private val nativeAd: NativeAd,
    assets: NativeAd.Assets
) : MediationNativeAdContent(),
    NativeAd.InteractionListener {

    /**
     * When non-null, the ad supplies its own media view, which also marks the content as video.
     */
    private var mediaView: View? = assets.mediaView

    init {
        nativeAd.setInteractionListener(this)
        headline = assets.title
        body = assets.description
        advertiser = assets.sponsorText
        callToAction = assets.callToActionText
        starRating = assets.rating?.toDouble()
        iconUri = assets.iconUri
        mediaImageUri = assets.mainImageUri
        hasAdChoices = false
        hasVideoContent = mediaView != null
        // Media counts as present if there is either a media view or a main image URI; an image
        // alone gives hasMediaContent true and hasVideoContent false.
        hasMediaContent = mediaView != null || mediaImageUri != null
    }

    override fun createMediaContentView(context: Context): View {
        val mediaView = mediaView
        if (mediaView != null) {
            return mediaView
        }
        return super.createMediaContentView(context)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        overrideClickHandling(assets.clickableViews)
        overrideImpressionHandling(view)
    }

    override fun onViewImpression(view: View) {
        nativeAd.handleImpression()
    }

    override fun onClick(view: View?) {
        nativeAd.handleGeneralAdClick()
    }

    override fun onImpressionHandled() {
        listener?.onAdImpression(this)
    }

    override fun onGeneralClickHandled() {
        listener?.onAdClicked(this)
    }

    override fun destroy() {
        super.destroy()
        mediaView = null
        nativeAd.destroy()
    }
}
