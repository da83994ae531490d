/*
 * Wraps one loaded native campaign as mediation native content. The constructor copies text,
 * ratings, image URIs and drawables and works out the media aspect ratio, then image-load
 * callbacks complete the pending request once. When rendered, the campaign is registered with the
 * bid handler if present, otherwise the plain handler, and a delayed job may re-attach the media
 * view until video starts. Detaching cancels that job and unregisters clickable views; destroy
 * releases the views and handlers and clears the campaign, after which isExpired reports true.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

internal class MintegralNativeAd(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAdContent(), OnMBMediaViewListener, OnImageLoadListener {

    private var request: MediationNativeAdRequest? = request
    private var campaign: Campaign? = ad
    private var mediaView: MBMediaView? = null
    private val startMuted: Boolean = request.isStartVideoMuted
    /**
     * Delay in milliseconds before the media view is re-attached, taken from "native_restore_ms"
     * with 500 as the default.
     */
    private var restoreMs: Int = request.getIntParameter("native_restore_ms", 500)
    private var job: CASJob? = null

    init {
        headline = ad.appName
        body = ad.appDesc
        callToAction = ad.adCall
        starRating = ad.rating
        reviewCount = ad.numberRating
        adLabel = null
        if (isValidText(ad.iconUrl)) iconUri = Uri.parse(ad.iconUrl)
        if (isValidText(ad.imageUrl)) mediaImageUri = Uri.parse(ad.imageUrl)
        icon = ad.iconDrawable
        mediaImage = ad.bigDrawable
        hasAdChoices = true
        hasVideoContent = if (ad is CampaignEx) isValidText(ad.videoUrlEncode) else false
        mediaContentAspectRatio = 16f / 9f
        setMediaContentHeightRequired(0)

        // The ratio starts at 16:9. A parsable video resolution overrides it and marks video
        // content; otherwise a parsable image size overrides it and clears video. If neither
        // parses, the videoUrlEncode check above stands.
        if (ad is CampaignEx) {
            if (parseAspectRatio(ad.videoResolution)) hasVideoContent = true else {
                if (parseAspectRatio(ad.imageSize)) hasVideoContent = false
            }
        }
    }

    /**
     * Divides width by height from "WxH" text, so "1280x720" gives about 1.78 and returns true. A
     * part count other than two, or a non-numeric part, leaves the ratio unchanged and returns
     * false.
     */
    private fun parseAspectRatio(data: String?): Boolean {
        try {
            if (!data.isNullOrEmpty()) {
                val res = data.split('x')
                if (res.size == 2) {
                    mediaContentAspectRatio = res[0].toFloat() / res[1].toFloat()
                    return true
                }
            }
        } catch (ignored: Throwable) {
        }
        return false
    }

    /**
     * Also rejects whitespace-only text and the literal text "null".
     */
    private fun isValidText(text: String?) = text != null && text.trim().isNotEmpty() && text != "null"

    override fun createAdChoicesContentView(context: Context): View? {
        val ad = campaign ?: return null
        return MBAdChoice(context).also { it.setCampaign(ad) }
    }

    /**
     * Builds the media view once and returns the cached view afterwards; returns null if the
     * campaign was cleared before the first call.
     */
    override fun createMediaContentView(context: Context): View? {
        val ad = campaign
        if (mediaView == null && ad != null) {
            mediaView = MBMediaView(context).also {
                it.setVideoSoundOnOff(!startMuted)
                it.setOnMediaViewListener(this)
                it.setAllowVideoRefresh(false)
                it.setNativeAd(ad)
            }
        }
        return mediaView
    }

    override fun destroy() {
        super.destroy()
        mediaView?.destory() // Spell in MB original
        mediaView = null
        // Each listener is removed before its handler is released, and each reference is cleared
        // so a second destroy skips that handler.
        bidNativeHandler?.let {
            it.setAdListener(null)
            it.bidRelease()
            bidNativeHandler = null
        }
        nativeHandler?.let {
            it.setAdListener(null)
            it.release()
            nativeHandler = null
        }
        campaign = null
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || campaign == null
    }

    /**
     * Passes a failed image load to loadSuccess with a type that matches neither branch, so the
     * request still succeeds with whatever images are present.
     */
    override fun loadError(error: String?) {
        loadSuccess(null, 100)
    }

    /**
     * Completes the pending request at most once, because request is cleared after onSuccess and
     * later calls return early. For type 2, if a media image URI exists but no drawable, this
     * starts an async image load with this object as listener and waits for that callback instead
     * of reporting.
     */
    override fun loadSuccess(image: Drawable?, type: Int) {
        val rq = request ?: return
        val ad = campaign
        if (ad == null) {
            rq.onFailure(AdError(0, "Loaded ad is lost"))
            return
        }
        when (type) {
            3 -> mediaImage = ad.bigDrawable ?: image
            2 -> {
                icon = ad.iconDrawable ?: image
                if (mediaImageUri != null && mediaImage == null) {
                    ad.loadImageUrlAsyncWithBlock(this)
                    return
                }
            }
        }
        rq.onSuccess(this)
        request = null
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)
        job?.cancelJob()
        job = null
        val ad = campaign ?: return
        bidNativeHandler?.unregisterView(null, assets.clickableViews, ad)
        nativeHandler?.unregisterView(null, assets.clickableViews, ad)
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        // Throws once destroy has cleared the campaign.
        val ad = campaign ?: throw UnsupportedOperationException()
        if (mediaView != null && hasVideoContent) {
            // Re-attach the media view unless video playback starts before the delay
            job = CASHandler.main(restoreMs) {
                job = null
                val media = mediaView
                val parent = media?.parent as? ViewGroup
                // Removing the view and adding it back to the same parent is the re-attach;
                // nothing happens when there is no ViewGroup parent.
                if (parent != null) {
                    parent.removeView(media)
                    parent.addView(media)
                }
            }
        }
        val clickableViews = assets.clickableViews
        // Only one handler gets the view: the bid handler when set, otherwise the plain one.
        if (bidNativeHandler != null) bidNativeHandler?.registerView(view, clickableViews, ad)
        else nativeHandler?.registerView(view, clickableViews, ad)
    }

    override fun onStartRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        listener?.onAdClicked(this)
    }

    /**
     * Playback has begun, so the pending re-attach job is dropped.
     */
    override fun onVideoStart() {
        job?.cancelJob()
        job = null
    }

    override fun onEnterFullscreen() {
    }

    override fun onExitFullscreen() {
    }
}
