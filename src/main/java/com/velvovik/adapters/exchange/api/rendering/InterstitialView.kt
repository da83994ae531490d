package com.velvovik.adapters.exchange.api.rendering

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.VideoView
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.AdBid
import com.velvovik.adapters.exchange.rendering.bidding.AdBidListener
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.rendering.utils.helpers.UrlOpener

/** Playback settings a full-screen ad is shown with. */
class PlaybackSettings {
    /**
     * When this is false, a VAST video is prepared but not started at show time.
     */
    var vastEnabled = false

    @Deprecated("Kept for the video player")
    var startVideoMuted = true
}

/**
 * Holds one PlaybackSettings; every call returns that same instance.
 */
class SettingsHolder {
    private val playback = PlaybackSettings()

    fun playbackSettings() = playback
}

/**
 * Shows a bid full screen in a Dialog: its HTML in a WebView, or its VAST video. Closing the
 * Dialog ends the ad, reported as onReward.
 */
class InterstitialView(private val context: Context) {

    private var listener: AdBidListener? = null
    private var backgroundOpacity = 1f
    private var bid: AdBid? = null
    private var creative: Creative? = null
    private var dialog: Dialog? = null
    val renderer = Renderer(null)
    val settingsHolder = SettingsHolder()

    fun setInterstitialViewListener(listener: AdBidListener?) {
        this.listener = listener
    }

    fun setPubBackGroundOpacity(opacity: Float) {
        backgroundOpacity = opacity
    }

    fun load(configuration: AdConfiguration, bid: AdBid) {
        // The load runs on the main looper, so results reach the listener after load returns.
        Handler(Looper.getMainLooper()).post {
            val l = listener
            val creative = if (bid.isVast) parseVast(bid.adm) else null
            when {
                // Blank markup is checked first. Blank markup is never VAST, because isVast needs
                // "<VAST".
                bid.adm.isBlank() -> l?.onLoadFailed(this, AdException("No bids: empty markup"))
                bid.isVast && creative == null -> l?.onLoadFailed(this, AdException("No media file in VAST"))
                else -> {
                    // Bid and creative are kept only on success; a failed load leaves the earlier
                    // ones in place.
                    this.bid = bid
                    this.creative = creative
                    l?.onLoadSuccess(this, AdDetails(bid.creativeId))
                    l?.onAdReady(this)
                }
            }
        }
    }

    fun show(activity: Activity) {
        // Without a loaded bid, show does nothing and reports nothing.
        val bid = bid ?: return
        val l = listener
        val content: View = creative?.let { media ->
            VideoView(activity).apply {
                setVideoURI(Uri.parse(media.mediaUrl))
                setOnClickListener { l?.onClick(this@InterstitialView) }
                if (settingsHolder.playbackSettings().vastEnabled) start()
            }
        } ?: createAdWebView(activity) { url ->
            UrlOpener.open(activity, url)
            l?.onClick(this)
        }.apply { loadDataWithBaseURL(null, bid.adm, "text/html", "UTF-8", null) }
        // The bid is cleared, so each load can be shown once; a second show is a no-op.
        this.bid = null
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(content)
        dialog.window?.setDimAmount(backgroundOpacity)
        // Any dismissal, whether by back press, by destroy or otherwise, reports onReward as the
        // end of the ad.
        dialog.setOnDismissListener { l?.onReward(this) }
        this.dialog = dialog
        dialog.show()
        // onPlayerReady is sent only when the shown bid had a VAST creative.
        if (creative != null) l?.onPlayerReady(this)
        l?.onImpression(this)
    }

    fun show(activity: Activity, configuration: AdConfiguration) {
        show(activity)
    }

    fun destroy() {
        // The dismiss listener is removed first so destroy does not report onReward.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
        bid = null
    }
}
