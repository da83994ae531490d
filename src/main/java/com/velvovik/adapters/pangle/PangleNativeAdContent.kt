/*
 * Adapts a loaded PAGNativeAd to mediation native content. The init block copies text, icon URL
 * and media flags from nativeAdData once, at construction. The create methods hand out Pangle's
 * own logo and media views, and onRenderedInView registers the rendered view with Pangle. It
 * passes this object as the interaction listener, so Pangle's click and show callbacks become
 * mediation click and impression events.
 */
package com.velvovik.adapters.pangle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import kotlin.math.roundToInt

class PangleNativeAdContent(private val pagNativeAd: PAGNativeAd) :
    MediationNativeAdContent(),
    PAGNativeAdInteractionListener {

    init {
        pagNativeAd.nativeAdData.let { ad ->
            headline = ad.title
            body = ad.description
            callToAction = ad.buttonText
            // The icon URL is parsed only when both the icon and its URL are present; otherwise
            // iconUri stays null.
            iconUri = ad.icon?.imageUrl?.let { Uri.parse(it) }
            adLabel = null
            setHasVideoContent(ad.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo)
            setMediaContentHeightRequired(0)
            setHasMediaContent(ad.mediaView != null)
            setHasAdChoices(true)
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        pagNativeAd.nativeAdData?.adLogoView?.let { logoView ->
            val ratio = context.resources.displayMetrics.density
            logoView.layoutParams = FrameLayout.LayoutParams(
                (25 * ratio).roundToInt(),
                (15 * ratio).roundToInt()
            )
            return logoView
        }
        // Returned when Pangle supplies no logo view.
        return null
    }

    override fun createMediaContentView(context: Context): View? {
        return pagNativeAd.nativeAdData?.mediaView
    }

    override fun onAdClicked() {
        // The base-class listener may be null, in which case the click is not reported.
        listener?.onAdClicked(this)
    }

    /**
     * Dismissal is not forwarded to the mediation listener.
     */
    override fun onAdDismissed() {}

    override fun onAdShowed() {
        listener?.onAdImpression(this)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Only the call-to-action view, if present, goes into the creative list; the asset
        // clickable views are passed separately.
        val creative = mutableListOf<View>()
        assets.callToActionView?.let {
            creative.add(it)
        }
        pagNativeAd.registerViewForInteraction(
            view,
            assets.clickableViews,
            creative,
            null,
            this
        )
    }

}
