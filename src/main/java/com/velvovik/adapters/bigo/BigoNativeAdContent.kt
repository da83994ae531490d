/*
 * Turns a loaded Bigo native ad into mediation native content. The constructor copies its text
 * assets and flags, and the create methods supply Bigo's media and ad-options views.
 * onRenderedInView then tags the caller's asset views and registers them with the ad. Clicks,
 * impressions and errors are forwarded to the base listener, while opened and closed are ignored.
 * After destroy the ad reference is null, so the content reports expired and rendering throws.
 */
package com.velvovik.adapters.bigo

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import kotlin.math.roundToInt
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdOptionsView
import sg.bigo.ads.api.MediaView
import sg.bigo.ads.api.NativeAd

internal class BigoNativeAdContent(ad: NativeAd) : MediationNativeAdContent(), AdInteractionListener {

    private var nativeAd: NativeAd? = ad

    private var mediaView: MediaView? = null

    init {
        headline = ad.title
        body = ad.description
        callToAction = ad.callToAction
        // Warning text, when present, takes the advertiser slot; an empty advertiser string
        // becomes null.
        advertiser = if (!ad.warning.isNullOrEmpty()) ad.warning
        else ad.advertiser.ifEmpty { null }
        hasVideoContent = ad.creativeType == NativeAd.CreativeType.VIDEO
        hasAdChoices = true
        // A transparent ColorDrawable only marks that the ad has an icon; the real icon view is
        // handed to Bigo in registerViewForInteraction.
        if (ad.hasIcon()) icon = ColorDrawable(0)
        mediaContentHeightRequired = 0
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        creativeId = ad.creativeId
    }

    override fun createAdChoicesContentView(context: Context): View {
        val view = AdOptionsView(context)
        // 20 dp converted to pixels, for example 60 px at density 3.0.
        val adChoicesImageSize = (context.resources.displayMetrics.density * 20).roundToInt()
        val layoutParams = FrameLayout.LayoutParams(adChoicesImageSize, adChoicesImageSize)
        view.layoutParams = layoutParams
        return view
    }

    override fun createMediaContentView(context: Context): View {
        // The same MediaView is returned on every call, so the view placed in the layout is the
        // one passed to registerViewForInteraction.
        val current = mediaView
        if (current != null) return current
        val view = MediaView(context)
        mediaView = view
        return view
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun isExpired(): Boolean {
        // A null ad after destroy counts as expired.
        return super.isExpired() || nativeAd?.isExpired != false
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {}

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {}

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Rendering after destroy throws, and an expired ad reports onAdExpired instead of
        // registering views.
        val nativeAd = nativeAd ?: throw UnsupportedOperationException()
        if (nativeAd.isExpired) {
            listener.onAdExpired(this)
        } else {
            // Tags mark the asset type of each view for the Bigo SDK
            assets.headlineView?.tag = 2
            assets.bodyView?.tag = 6
            assets.callToActionView?.tag = 7
            assets.advertiserView?.let {
                // The advertiser view is tagged differently when it shows the warning text,
                // matching the choice made in init.
                it.tag = if (nativeAd.warning.isEmpty()) 3
                else 8
            }
            // Uses the first child of the ad choices container if it is an AdOptionsView,
            // otherwise passes null.
            val bigoOptionsView = assets.adChoicesView?.getChildAt(0) as? AdOptionsView
            nativeAd.registerViewForInteraction(
                view,
                mediaView,
                assets.iconView,
                bigoOptionsView,
                assets.clickableViews
            )
        }
    }
}
