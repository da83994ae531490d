package com.velvovik.adapters.exchange.api.rendering

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Xml
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.rendering.views.video.VideoAdBase
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** The size of a video creative in pixels. */
class VideoSize(private val width: Int, private val height: Int) {
    fun width() = width
    fun height() = height
}

/** The media file a VAST document plays. */
class Creative(val mediaUrl: String, private val size: VideoSize?) {
    fun adSize(): VideoSize? = size
}

/** Binds a loaded creative to the Activity it plays in. */
class Renderer(private val creative: Creative?) {
    var activity: Activity? = null
        private set

    fun creative(): Creative? = creative

    fun bind(activity: Activity) {
        this.activity = activity
    }
}

/**
 * Reads the first MediaFile of a VAST document, with its width and height when given; null
 * when there is none or the XML does not parse.
 */
internal fun parseVast(vast: String): Creative? {
    // Any parser or read error ends in null, the same as a document without a MediaFile.
    try {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(vast))
        // The loop returns at the first MediaFile, so later ones are never read.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "MediaFile") {
                // A missing or non-numeric width or height is 0. A size is kept only when both are
                // positive, e.g. 640 by 0 gives no size.
                val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
                // nextText reads the element's text; trimming removes the whitespace and newlines
                // around the URL.
                val url = parser.nextText().trim()
                // An empty URL in the first MediaFile gives null; no later MediaFile is tried.
                if (url.isEmpty()) return null
                return Creative(url, if (width > 0 && height > 0) VideoSize(width, height) else null)
            }
        }
    } catch (ignored: Exception) {
    }
    return null
}

/** Plays a VAST video; a tap on it goes to the click listener. */
class VideoAdView(context: Context, private val configuration: AdConfiguration) : FrameLayout(context) {

    private var listener: VideoAdBase? = null
    private var autoPlay = false
    private var videoView: VideoView? = null
    var renderer: Renderer? = null
        private set

    fun setVideoViewListener(listener: VideoAdBase?) {
        this.listener = listener
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setOnClickVideoListener(listener: View.OnClickListener?) {
        setOnClickListener(listener)
    }

    fun load(configuration: AdConfiguration, vast: String) {
        // Parsing runs on the main looper, and the listener hears the result after load returns.
        Handler(Looper.getMainLooper()).post {
            val creative = parseVast(vast)
            if (creative == null) {
                listener?.onVideoError(this, AdException("No media file in VAST"))
            } else {
                // The renderer changes only on success; a failed load keeps the previous one.
                renderer = Renderer(creative)
                listener?.onVideoLoaded(this, AdDetails(null))
            }
        }
    }

    /** Puts the video in place once the ad is on screen, and plays it when auto play is on. */
    fun onRendered() {
        // Nothing happens before a successful load.
        val creative = renderer?.creative() ?: return
        // The VideoView is created and given its URI on the first render only; later calls reuse
        // it as it is.
        val video = videoView ?: VideoView(context).also {
            videoView = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            it.setVideoURI(Uri.parse(creative.mediaUrl))
        }
        if (autoPlay) video.start()
    }

    /**
     * Pausing keeps the position; only destroy stops playback and removes the view.
     */
    fun onDetached() {
        videoView?.pause()
    }

    fun destroy() {
        videoView?.stopPlayback()
        videoView = null
        removeAllViews()
    }
}
