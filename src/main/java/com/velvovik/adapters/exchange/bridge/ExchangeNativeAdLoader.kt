/*
 * Builds a native ad for a mediation request in up to three steps. If the data has an assets URL,
 * the constructor first downloads JSON from it on the calling thread and merges it into the data.
 * If a VAST tag is present, it then loads a video view and waits for the VideoAdBase callbacks.
 * Last, it delivers ExchangeNativeAdContent. A failed download or video load is only logged, so
 * the ad is still delivered without that part. The request is cleared after delivery, so success
 * is reported at most once.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Log
import com.velvovik.adapters.exchange.api.data.AdType
import com.velvovik.adapters.exchange.api.rendering.VideoAdView
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.rendering.views.video.VideoAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.debug
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal class ExchangeNativeAdLoader(request: MediationNativeAdRequest, data: NativeAdData)
    : VideoAdBase(), MediationAdLoader {

    private var request: MediationNativeAdRequest? = request
    private var adData = data

    init {
        val downloadsUrl = data.assetsUrl

        if (downloadsUrl != null) {
            downloadAdContent(downloadsUrl)
        } else {
            loadVideoAd()
        }
    }

    /**
     * Clearing the request makes any later call a no-op.
     */
    private fun notifyLoaded() {
        request?.onSuccess(ExchangeNativeAdContent(adData))
        request = null
    }

    /**
     * Returns early once the request has been consumed. Without a usable VAST tag the ad is
     * delivered at once.
     */
    private fun loadVideoAd() {
        val myRequest = request ?: return
        val vast = adData.vastTag

        if (vast.isNullOrBlank()) {
            notifyLoaded()
            return
        }

        val configuration = AdConfiguration()
        configuration.setRewarded(false)
        configuration.setVideoEnabled(true)
        @Suppress("DEPRECATION")
        configuration.startVideoMuted = myRequest.isStartVideoMuted
        configuration.setAdType(AdType.VAST)
        // Autoplay stays off here. ExchangeNativeAdContent turns it on when it hands out the media
        // view.
        val videoView = VideoAdView(myRequest.context, configuration)
        videoView.setVideoViewListener(this)
        videoView.setAutoPlay(false)
        videoView.load(configuration, vast)
        // The renderer is stored before loading finishes, so the content built in notifyLoaded
        // receives it. onVideoError removes it again.
        adData.renderer = videoView
    }

    /**
     * Connect and read timeouts are 5000 ms each. Any Throwable, including malformed JSON, is
     * logged at level 5, and loading continues with the unmerged data.
     */
    private fun downloadAdContent(downloadsUrl: String) {
        try {
            val connection = URL(downloadsUrl).openConnection() as HttpURLConnection
            connection.doOutput = false
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            val json = connection.inputStream.bufferedReader()
                    .use { it.readText() }
            val extraData = NativeAdData(JSONObject(json))
            adData.mergeFrom(extraData)
        } catch (e: Throwable) {
            request?.debug("Failed to expand native ad content ${Log.getStackTraceString(e)}", 5)
        }

        loadVideoAd()
    }

    /**
     * Detaching the listener stops further video callbacks from reaching this loader.
     */
    override fun onVideoLoaded(view: VideoAdView, adDetails: AdDetails) {
        view.setVideoViewListener(null)
        notifyLoaded()
    }

    /**
     * Dropping the renderer makes the delivered content image-only instead of failing the request.
     */
    override fun onVideoError(view: VideoAdView, error: AdException) {
        view.setVideoViewListener(null)
        adData.renderer = null
        request?.debug("Failed to load video content for Native Ad ${Log.getStackTraceString(error)}", 5)
        notifyLoaded()
    }
}
