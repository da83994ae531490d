/*
 * Loads a Facebook NativeAd on construction and copies its assets into the mediation content once
 * it has loaded. onAdLoaded checks invalidation before populating fields and reporting success.
 * onRenderedInView registers the views for interaction, and onDetachFromView unregisters them. The
 * request is answered at most once, and expiry also counts Facebook invalidation.
 */
package com.velvovik.adapters.facebook

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.facebook.ads.Ad
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdOptionsViewPosition

internal class FacebookNativeAd(request: MediationNativeAdRequest) : MediationNativeAdContent(),
    MediationAdLoader, NativeAdListener {

    private val nativeAd: NativeAd = NativeAd(request.context, request.unitId)
    private var request: MediationNativeAdRequest? = request
    private var mediaView: MediaView? = null

    init {
        nativeAd.run {
            FacebookAdHelper.configure(this, request)
            // Placement codes 0, 2 and 3 map to top-left, bottom-right and bottom-left; 1 and any
            // other value fall back to top-right.
            setPreferredAdOptionsViewPosition(
                when (request.adChoicesPlacement) {
                    0 -> NativeAdOptionsViewPosition.TOP_LEFT
                    2 -> NativeAdOptionsViewPosition.BOTTOM_RIGHT
                    3 -> NativeAdOptionsViewPosition.BOTTOM_LEFT
                    else -> NativeAdOptionsViewPosition.TOP_RIGHT
                }
            )
            loadAd(
                buildLoadAdConfig().withAdListener(this@FacebookNativeAd)
                    .withBid(request.bidResponse)
                    .build()
            )
        }
    }

    /**
     * Reads the loaded ad's texts, images and creative type, so it runs only after a successful
     * load. Image URLs become Uris only when present, otherwise null.
     */
    private fun populateFields() {
        nativeAd.run {
            setHeadline(adHeadline)
            setAdvertiser(advertiserName)
            setBody(adUntrimmedBodyText)
            setCallToAction(adCallToAction)
            setMediaImageUri(adCoverImage?.url?.let(Uri::parse))
            setIcon(preloadedIconViewDrawable)
            setIconUri(adIcon?.url?.let(Uri::parse))
            setMediaContentAspectRatio(
                aspectRatio
            )
            setHasVideoContent(
                NativeAd.AdCreativeType.VIDEO == adCreativeType
            )
            setHasAdChoices(true)
        }
    }

    override fun onAdLoaded(ad: Ad) {
        request?.also {
            request = null

            // The request is cleared first, so an ad already invalidated at load time reports
            // EXPIRED and later callbacks find no request.
            if (nativeAd.isAdInvalidated) {
                it.onFailure(AdError.EXPIRED)
                return
            }

            populateFields()
            it.onSuccess(this)
        }
    }

    override fun onAdClicked(ad: Ad) {
        listener?.onAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad) {
        listener?.onAdImpression(this)
    }

    override fun onMediaDownloaded(ad: Ad) = Unit

    override fun onError(ad: Ad?, error: com.facebook.ads.AdError) {
        request?.also {
            it.onFailure(FacebookAdHelper.toAdError(error))
            request = null
        }
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || nativeAd.isAdInvalidated
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // The media view is appended to the clickable views, so taps on it also register as
        // clicks.
        val clickViews = assets.clickableViews
        val mediaContentView = createMediaContentView(view.context)
        clickViews.add(mediaContentView)
        nativeAd.registerViewForInteraction(
            view,
            mediaContentView, assets.iconView, clickViews
        )
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)
        nativeAd.unregisterView()
    }

    /**
     * The view is created once and cached, so later calls reuse the first view even when given a
     * different context.
     */
    override fun createMediaContentView(context: Context): MediaView {
        return mediaView ?: MediaView(context).also { mediaView = it }
    }

}
