/*
 * Loads a subclass's content() as a web page through a WebAdLoader and turns the loader's events
 * into protected hooks that subclasses override. attach() builds the loader once and keeps it,
 * together with its container view, in impl. The loaded flag is set when the page finishes
 * loading, and isAvailable() also requires that stop() has not been called. destroy() releases the
 * loader through Impl.reset(), so a later attach builds a new one.
 */
package com.talmevex.adsdk.ad.interstitial.nativead.overlay.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.base.render.RendererFactory;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.monitor.AdFormat2;
import com.talmevex.adsdk.inner.monitor.WebAdLoader;

/**
 * End-card content rendered as a web page by a WebAdLoader.
 */
public abstract class BaseOverlay implements Overlay {
    /** The last content and video events, by code (0 shown, 1 started, 2 completed, 5 failed, 6 skipped). */
    public static final class EventHub {
        /**
         * Holds -1 until the first event arrives, and is volatile so a write on one thread is seen
         * on others.
         */
        public volatile int lastEvent = -1;
        public volatile int lastVideoEvent = -1;

        public void onEvent(int code) {
            lastEvent = code;
        }

        public void onVideoEvent(int code) {
            lastVideoEvent = code;
        }
    }

    /** The page and its view. */
    public final class Impl {
        public View adView;
        public WebAdLoader loader;

        /** Drops the page so a later attach loads it again. */
        public void reset() {
            if (loader != null) {
                loader.destroy();
            }
            loader = null;
            adView = null;
            // Clearing loaded makes isAvailable false until a new page finishes loading; stopped
            // is not cleared here.
            loaded = false;
        }
    }

    public final Impl impl = new Impl();
    protected final Ad ad;
    protected final Campaign2 campaign;
    protected boolean loaded;
    private boolean stopped;

    protected BaseOverlay(Ad ad, Campaign2 campaign) {
        this.ad = ad;
        this.campaign = campaign;
    }

    /** The page to show, or null. */
    protected abstract String content();

    protected void onLoaded() {
    }

    protected void onFailed() {
    }

    protected void onClicked(String url) {
    }

    protected void onClosed() {
    }

    @Override
    public View getView() {
        return impl.adView;
    }

    @Override
    public boolean attach(Context context) {
        String html = content();
        // With no page or no campaign, no loader is built, and getView() keeps whatever value it
        // had before.
        if (TextUtils.isEmpty(html) || campaign == null) {
            return false;
        }
        // A second attach with a loader already present reuses it and returns true without loading
        // again.
        if (impl.loader == null) {
            WebAdLoader loader = new WebAdLoader(context, AdFormat2.INTERSTITIAL);
            loader.listener = new WebAdLoader.WebAdLoaderListener() {
                public void onStarted() {
                }

                public void onClick(String url, com.talmevex.adsdk.base.common.PointPair clickInfo) {
                    onClicked(url);
                }

                public boolean onActivityOpen(android.app.Activity activity, int requestCode) {
                    return false;
                }

                public void onLoaded() {
                    // Set before the hook so that a subclass's onLoaded already sees isLoaded() as
                    // true.
                    loaded = true;
                    BaseOverlay.this.onLoaded();
                }

                public boolean onActivityClose(android.app.Activity activity, int requestCode) {
                    return false;
                }

                public void onFailed() {
                    BaseOverlay.this.onFailed();
                }

                public void onShown() {
                }

                public void onClosed() {
                    BaseOverlay.this.onClosed();
                }
            };
            loader.loadHtml(RendererFactory.wrapHtml(html));
            impl.loader = loader;
            // The view kept is the web view's parent container, not the web view itself.
            impl.adView = (View) loader.getWebView().getParent();
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        // stop() is permanent: once stopped, even a fresh load leaves this false.
        return loaded && !stopped;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void destroy() {
        impl.reset();
    }

    @Override
    public void stop() {
        stopped = true;
        if (impl.loader != null) {
            impl.loader.setActive(false);
        }
    }

    @Override
    public void setState(int state) {
        if (impl.adView != null) {
            // Only state 1 shows the view; 2 or any other value hides it with GONE, and nothing
            // happens before attach.
            impl.adView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
