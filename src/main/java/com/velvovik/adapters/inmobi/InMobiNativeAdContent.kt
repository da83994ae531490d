/*
 * Copies the texts, rating, icon and media details of a loaded InMobi native ad into mediation
 * native content. It then supplies the ad's views and ties its tracking to the rendered layout.
 * When the ad's JSON content is present and non-empty, it overrides the getter rating and aspect
 * ratio and adds price, store and a screenshot image. Rendering registers the asset views for
 * tracking, detaching untracks them, and destroy releases the InMobi ad after the base cleanup.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.inmobi.ads.InMobiNative
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import kotlin.math.roundToInt

internal class InMobiNativeAdContent(
    private val nativeAd: InMobiNative
) : MediationNativeAdContent() {

    init {
        headline = nativeAd.getAdTitle()
        body = nativeAd.getAdDescription()
        callToAction = nativeAd.getCtaText()
        advertiser = nativeAd.getAdvertiserName()
        starRating = nativeAd.getAdRating().toDouble()
        setHasVideoContent(nativeAd.isVideo)
        setHasAdChoices(nativeAd.getAdChoiceIcon() != null)

        nativeAd.getAdIcon()?.url?.let {
            iconUri = Uri.parse(it)
        }

        // This is the default ratio. The media view's layout size, the screenshot ratio and, for
        // video ads, the video ratio can each override it in that order, and the last one present
        // wins.
        mediaContentAspectRatio = 1.9050859f

        val mediaView = nativeAd.getMediaView()
        if (mediaView != null) {
            val params = mediaView.layoutParams
            // Requiring a positive height avoids division by zero and skips special size values.
            // For example, a 1200 by 600 layout gives 2.0.
            if (params != null && params.height > 0) {
                mediaContentAspectRatio = params.width.toFloat() / params.height
            }
        }
        val adContent = nativeAd.adContent
        if (adContent != null && adContent.length() > 0) {

            // Replaces the getter rating with the JSON value, which is null when the key is
            // missing or not numeric.
            starRating = adContent.opt("rating")?.toString()?.toDoubleOrNull()

            price = adContent.opt("price")?.toString()
            // Any package_name key marks the store as Google Play, whatever its value.
            if (adContent.has("package_name")) {
                store = "Google Play"
            }

            adContent.optJSONObject("screenshots")?.apply {
                val aspectRatio = optDouble("aspectRatio")
                // optDouble returns NaN for a missing or non-numeric value, so only positive
                // numbers replace the ratio.
                if (!aspectRatio.isNaN() && aspectRatio > 0) {
                    mediaContentAspectRatio = aspectRatio.toFloat()
                }
                // Only a non-empty url is parsed into mediaImageUri. Otherwise mediaImageUri
                // becomes null.
                mediaImageUri = opt("url")?.toString()?.takeIf {
                    it.isNotEmpty()
                }?.let {
                    Uri.parse(it)
                }
            }

            if (hasVideoContent) {
                adContent.optJSONObject("video")?.apply {
                    val aspectRatio = optDouble("aspectRatio")
                    if (!aspectRatio.isNaN() && aspectRatio > 0) {
                        mediaContentAspectRatio = aspectRatio.toFloat()
                    }
                }
            }
        }
    }

    /**
     * Gives the AdChoices icon a fixed 20 by 15 dp size, which is 40 by 30 pixels at density 2.0.
     * Returns null when the ad has no icon.
     */
    override fun createAdChoicesContentView(context: Context) = nativeAd.getAdChoiceIcon()?.apply {
        val density = context.resources.displayMetrics.density
        layoutParams = FrameLayout.LayoutParams(
            (20f * density).roundToInt(),
            (15f * density).roundToInt()
        )
    }

    override fun createMediaContentView(context: Context) = nativeAd.getMediaView()

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    /**
     * The content also counts as expired once the InMobi ad stops reporting ready.
     */
    override fun isExpired() = super.isExpired() || !nativeAd.isReady

    override fun onDetachFromView(
        view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        nativeAd.unTrackViews()
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup,
        assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        // Maps each asset view to its matching InMobi role before the whole layout is registered
        // for tracking.
        val viewData = InMobiNativeViewData.Builder(view)
            .setTitleView(assets.headlineView)
            .setCTAView(assets.callToActionView)
            .setAdvertiserView(assets.advertiserView)
            .setRatingView(assets.starRatingView)
            .setDescriptionView(assets.bodyView)
            .setIconView(assets.iconView)
            .build()
        nativeAd.registerViewForTracking(viewData)
    }
}
