/*
 * Hosts a JavaScript-enabled WebView that fills a FrameLayout and reports the page's life cycle to
 * one listener. The inner Client holds the shared state: the first finished load marks the page
 * ready, and from then on every navigation counts as a click. Before that, navigation is left to
 * the WebView. A touch listener records the last gesture's screen points, which go with each
 * click. The close URL ends the ad at any time, and destroy drops the WebView, so later pause and
 * resume calls do nothing.
 */
package com.talmevex.adsdk.inner.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talmevex.adsdk.base.common.PointPair;

/**
 * Loads a web creative (HTML or a URL) into a WebView in a FrameLayout, and turns the page's
 * events into listener calls: loaded, failed, a link tapped (a click), "talmevex://close" (closed).
 */
public final class WebAdLoader {
    /**
     * Matched as a prefix in handle, so anything appended to it still counts as a close.
     */
    public static final String CLOSE_URL = "talmevex://close";

    public interface WebAdLoaderListener {
        void onStarted();

        void onClick(String url, PointPair clickInfo);

        boolean onActivityOpen(Activity activity, int requestCode);

        void onLoaded();

        boolean onActivityClose(Activity activity, int requestCode);

        void onFailed();

        void onShown();

        void onClosed();
    }

    /** Page state. */
    public static final class State {
        public volatile boolean ready;
    }

    /** The WebView's client: navigation of the page. */
    public final class Client extends WebViewClient {
        /**
         * Read only when prepare runs, so change it before loading.
         */
        public boolean popupEnabled = true;
        public final State state = new State();
        /**
         * Set by the first onPageFinished. Later finish events and any page starts after that
         * report nothing, so onLoaded fires once per loader.
         */
        private boolean finished;

        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null && !finished) {
                listener.onStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (finished) {
                return;
            }
            finished = true;
            state.ready = true;
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on subresources such as images or scripts are ignored; only the main document
            // failing reports onFailed.
            if (request == null || request.isForMainFrame()) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads go through handle, so the newer request-based callback and the older
            // string-based one behave the same.
            return handle(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handle(url);
        }

        /**
         * Returning true stops the WebView from following the URL, and returning false lets it
         * load the URL itself. Before the page is ready, navigations such as the creative's own
         * redirects load normally and are not clicks.
         */
        boolean handle(String url) {
            if (url.startsWith(CLOSE_URL)) {
                if (listener != null) {
                    listener.onClosed();
                }
                return true;
            }
            if (!state.ready) {
                return false;
            }
            if (listener != null) {
                // touch is the last recorded gesture, or null if the page was never touched.
                listener.onClick(url, touch);
            }
            return true;
        }
    }

    public WebAdLoaderListener listener;
    public final Client client;
    public boolean paused;
    /** The page's WebView, and a second one a page may open (none here). */
    public WebView primaryView;
    public WebView secondaryView;
    private final FrameLayout container;
    private WebView webView;
    /**
     * Replaced on each ACTION_DOWN. Its end is filled on ACTION_UP, so a click can carry a start
     * point with no end.
     */
    private PointPair touch;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public WebAdLoader(Context context, AdFormat2 format) {
        container = new FrameLayout(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        client = new Client();
        webView.setWebViewClient(client);
        // Returning false below leaves the touch to the WebView, so scrolling and link taps still
        // work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touch = new PointPair();
                    // Raw coordinates are relative to the screen, not to the WebView.
                    touch.start = new Point((int) event.getRawX(), (int) event.getRawY());
                } else if (event.getAction() == MotionEvent.ACTION_UP && touch != null) {
                    touch.end = new Point((int) event.getRawX(), (int) event.getRawY());
                }
                return false;
            }
        });
        primaryView = webView;
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Before loading a URL: popups follow the client's setting. */
    public void prepare() {
        // With multiple windows off, links that open a new window load in this same WebView.
        webView.getSettings().setSupportMultipleWindows(client.popupEnabled);
    }

    public void loadHtml(String html) {
        prepare();
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public WebView getWebView() {
        return webView;
    }

    public void resumePlayback() {
        paused = false;
        if (webView != null) {
            webView.onResume();
        }
    }

    /** Pauses the page while inactive. */
    public void setActive(boolean active) {
        // After destroy the WebView is null, so only the paused flag changes.
        paused = !active;
        if (webView != null) {
            if (active) {
                webView.onResume();
            } else {
                webView.onPause();
            }
        }
    }

    public void destroy() {
        if (webView != null) {
            // The view is detached from the container before being destroyed, and both references
            // are cleared so getWebView then returns null.
            container.removeView(webView);
            webView.destroy();
            webView = null;
            primaryView = null;
        }
    }
}
