/*
 * Turns a Talmevex NativeAd into mediation native content by copying its text, image and video
 * data at construction and registering itself as the ad's listener. When the content is rendered,
 * onRenderedInView passes the displayed views to the SDK through a manually bound view binder. SDK
 * callbacks then become click, impression and show-failure events on the mediation listener.
 * Detaching closes the ad, and destroy releases it.
 */
package com.velvovik.adapters.talmevex

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.talmevex.adsdk.api.adview.AdChoiceView
import com.talmevex.adsdk.api.adview.AdMediaView
import com.talmevex.adsdk.api.base.AdError
import com.talmevex.adsdk.api.base.AdListener
import com.talmevex.adsdk.api.nativead.NativeAd
import com.talmevex.adsdk.api.nativead.NativeAdViewBinder

/**
 * Copies the native assets from the Talmevex ad and binds the rendered views back to it so that
 * clicks and impressions are tracked.
 */
internal class TalmevexNativeAdContent(
    private val nativeAd: NativeAd
) : MediationNativeAdContent(), AdListener {

    init {
        setCreativeId(nativeAd.getCreativeId())
        headline = nativeAd.getTitle()
        body = nativeAd.getDescription()
        advertiser = nativeAd.getAdvertiser()
        callToAction = nativeAd.getCallToAction()
        setIconUri(nativeAd.getIconImageUrl()?.let { Uri.parse(it) })
        mediaImageUri = nativeAd.getMainImageUrl()?.let { Uri.parse(it) }
        // The aspect ratio is width divided by height and is set only when the height is positive.
        // Example: 1200x628 gives about 1.91, while a zero height leaves the ratio unset and
        // avoids dividing by zero.
        nativeAd.getMainImageHeight().also {
            if (it > 0) {
                setMediaContentAspectRatio(nativeAd.getMainImageWidth().toFloat() / it)
            }
        }
        setHasVideoContent(nativeAd.getCreativeType() == NativeAd.CreativeType.VIDEO)
        setHasAdChoices(true)
        // The listener is set at construction, so SDK events can arrive before rendering; until a
        // mediation listener exists they are dropped by the null-safe calls.
        nativeAd.setAdListener(this)
    }

    override fun createMediaContentView(context: Context): View {
        return AdMediaView(context)
    }

    override fun createAdChoicesContentView(context: Context): View {
        return AdChoiceView(context)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val viewBinder = NativeAdViewBinder.Builder(container)
            .setAssetBindingMode(NativeAdViewBinder.AssetBindingMode.MANUAL)
            .setMediaView(assets.mediaView?.getChildAt(0) as? AdMediaView)
            .setAdChoiceView(assets.adChoicesView?.getChildAt(0) as? AdChoiceView)
            .setTitleView(assets.headlineView)
            .setDescriptionView(assets.bodyView)
            .setCallToActionView(assets.callToActionView)
            .setDomainView(assets.advertiserView)
            .setIconView(assets.iconView)
            .setAdLabelView(assets.adLabelView)
            .build()
        nativeAd.registerViewForInteraction(viewBinder)
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        // The SDK ad is closed after the base detach handling runs.
        nativeAd.closeAd()
    }

    override fun destroy() {
        super.destroy()
        // This releases the SDK ad as well as the base content.
        nativeAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || nativeAd.hasExpired()
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
    }

    override fun onAdDisplayed() {
        // The SDK's displayed event is the one reported as the impression.
        listener?.onAdImpression(this)
    }

    override fun onAdError(error: AdError) {
        // Show failures are converted through toCleverAdsError before being reported.
        listener?.onAdFailedToShow(this, error.toCleverAdsError())
    }

    override fun onAdOpened() {

    }
}
