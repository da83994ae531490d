package com.velvovik.adapters.exchange.api.rendering

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.AdBid
import com.velvovik.adapters.exchange.rendering.bidding.ExchangeBidListener
import com.velvovik.adapters.exchange.rendering.utils.helpers.UrlOpener

/**
 * Renders a bid's HTML markup in a WebView. A link the creative follows is a click: it opens
 * outside the app.
 */
class ExchangeAdView(context: Context, private val configuration: AdConfiguration) : FrameLayout(context) {

    private var activity: Activity? = null
    private var webView: WebView? = null

    fun setActivityForVideo(activity: Activity) {
        this.activity = activity
    }

    fun loadAd(bid: AdBid, listener: ExchangeBidListener, extras: Any?) {
        // Blank markup fails before any WebView exists. The failure is posted so it arrives after
        // loadAd returns, as a success does.
        if (bid.adm.isBlank()) {
            Handler(Looper.getMainLooper()).post { listener.onLoadFailed(AdException("No bids: empty markup")) }
            return
        }
        // The WebView is made on the first load and reused afterwards; each later bid's markup
        // replaces the earlier page.
        val view = webView ?: createAdWebView(context) { url ->
            UrlOpener.open(activity ?: context, url)
            listener.onClick()
        }.also {
            webView = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        view.loadDataWithBaseURL(null, bid.adm, "text/html", "UTF-8", null)
        // Success is reported once the markup is handed to the WebView, not when the page finishes
        // loading.
        Handler(Looper.getMainLooper()).post { listener.onLoadSuccess() }
    }

    fun destroy() {
        webView?.destroy()
        webView = null
        removeAllViews()
    }
}

/** A WebView for ad markup; links it follows go to [onLink] instead of loading in it. */
internal fun createAdWebView(context: Context, onLink: (String) -> Unit): WebView {
    return WebView(context).apply {
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                try {
                    // If opening throws, for example when no app views the URL, the exception is
                    // dropped. The lambda stops before its click report.
                    onLink(request.url.toString())
                } catch (ignored: RuntimeException) {
                }
                // Every link is kept out of the WebView, even when opening it failed.
                return true
            }
        }
    }
}
