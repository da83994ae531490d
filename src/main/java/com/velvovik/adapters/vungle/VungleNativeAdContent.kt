/*
 * Wraps a loaded native ad as mediation native content. Its asset fields are copied once at
 * construction, and a single media view is created lazily and then reused. Rendering registers the
 * container, the media view and the clickable views with the ad. After that, the ad's listener
 * callbacks pass clicks, impressions and failures on to the mediation listener when one is set.
 * Detaching from a view unregisters the ad, so it can be bound to a view again.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView

@Suppress("unused")
internal class VungleNativeAdContent(private val nativeAd: NativeAd) : MediationNativeAdContent(),
    BaseAdListener {

    init {
        // Empty strings become null, so the mediation layer sees an absent asset as missing rather
        // than blank.
        headline = nativeAd.adTitle.ifEmpty { null }
        body = nativeAd.adBodyText.ifEmpty { null }
        // The call-to-action text is copied only when the ad reports having one; otherwise
        // callToAction keeps its default.
        nativeAd.takeIf { it.hasCallToAction() }?.let {
            callToAction = it.adCallToActionText.ifEmpty { null }
        }
        starRating = nativeAd.adStarRating
        advertiser = nativeAd.adSponsoredText.ifEmpty { null }
        // The icon string is parsed into a Uri only when it is non-empty.
        iconUri = nativeAd.appIcon.ifEmpty { null }?.run { Uri.parse(this) }
        mediaContentAspectRatio = nativeAd.mediaAspectRatio
        hasAdChoices = true
        // Media content is always reported, which matches the media view that
        // createMediaContentView always returns.
        hasMediaContent = true
        hasVideoContent = nativeAd.hasVideoContent()
        mediaContentHeightRequired = 0
    }

    private var mediaView: MediaView? = null

    /**
     * Returns the same MediaView on every call after the first, so rendering and any other caller
     * share one view. The aspect ratio is read again from the ad when that view is first created.
     */
    override fun createMediaContentView(context: Context): MediaView {
        var view = mediaView
        if (view == null) {
            view = MediaView(context)
            mediaContentAspectRatio = nativeAd.mediaAspectRatio
            mediaView = view
        }
        return view
    }

    override fun onAdClicked(baseAd: BaseAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdEnd(baseAd: BaseAd) {

    }

    /**
     * Load failures are reported the same way as play failures, as failed-to-show events.
     */
    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        onAdFailedToPlay(baseAd, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        listener?.onAdFailedToShow(this, adError.toAdError())
    }

    override fun onAdImpression(baseAd: BaseAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        // not used
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // not used
    }

    override fun onAdStart(baseAd: BaseAd) {
        // not used
    }

    /**
     * A click on a registered view is passed to the ad's own call-to-action handling.
     */
    override fun onClick(view: View?) {
        nativeAd.performCTA()
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)
        // Unregistering after the base detach releases the ad's hold on the views registered in
        // onRenderedInView.
        nativeAd.unregisterView()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val mediaContent = createMediaContentView(view.context)
        val clickableViews = assets.clickableViews
        // Adds the media view to the assets' clickable views list, so it is registered as
        // clickable along with the asset views.
        clickableViews.add(mediaContent)

        // The container must be a FrameLayout; a container of any other type makes the cast throw.
        nativeAd.registerViewForInteraction(
            container as FrameLayout, mediaContent, assets.iconView, clickableViews
        )
    }
}
