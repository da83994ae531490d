/*
 * Wraps a banner or interstitial creative in a WebView obtained from WebAdLoader, sizes it inside
 * its FrameLayout parent, and forwards loader callbacks to a BannerAdListener and AdEventLogger.
 * load runs setupWebView and caches success in loaded, and getView hands out the container with an
 * attach listener registered. The loader's onLoaded sets pageLoaded and onVisible sets visible;
 * whichever of the two arrives second calls sendImpression, so the impression needs both. AdTimer
 * phases are stamped along the way. destroy runs cleanup, which releases the renderer at once and
 * frees the views a second later.
 */
package com.talmevex.adsdk.ad.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.lifecycle.ActivityTracker;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.ActivityUtils;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;
import com.talmevex.adsdk.base.common.utils.DensityUtils;
import com.talmevex.adsdk.base.render.MediaRenderer;
import com.talmevex.adsdk.base.render.RendererFactory;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.landing.AdRegistry;
import com.talmevex.adsdk.inner.landing.LandingPage;
import com.talmevex.adsdk.inner.metric.AdEventLogger;
import com.talmevex.adsdk.inner.monitor.AdFormat2;
import com.talmevex.adsdk.inner.monitor.WebAdLoader;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Banner ad display view.
 *
 * <p>
 * Handles WebView loading and display, and
 * emits the corresponding listener callbacks.
 * </p>
 */
public final class BannerAdView<T extends Ad> implements AdTimer.TimedAd {

    /**
     * When this is unset or its activity has been collected, resolveContext falls back to other
     * lookups.
     */
    public WeakReference<Activity> activityRef;
    // ====== Constructor parameters ======
    final T ad;
    final Campaign2 config;
    private final Context context;
    private final AdFormat2 format;
    BannerAdListener listener;
    private final AtomicBoolean destroyed;
    // ====== Internal state ======
    boolean loaded;
    public WebView webView;
    WebAdLoader webLoader;
    View container;
    View overlay;
    AdChoiceView adChoiceView;
    MediaRenderer viewabilityListener;
    // ====== Visibility tracking state ======
    boolean visible = false;
    boolean pageLoaded = false;
    /**
     * Optional hook run from onLoaded; cleanup nulls it.
     */
    Runnable onLoaded;
    /**
     * Wall-clock base, in ms, for the elapsed times passed to reportHtml.
     */
    long startTime;
    /**
     * True from the start of the load until onLoaded or onFailed.
     */
    boolean loading = false;
    /**
     * Attach stamps AdTimer phase 4, which getRenderDuration uses as its start. Detach stamps
     * phase 5 and removes the listener, so only the first detach after each getView call is
     * recorded.
     */
    final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            AdTimer.markViewable(BannerAdView.this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            AdTimer.markClicked(BannerAdView.this);
            v.removeOnAttachStateChangeListener(this);
        }
    };

    public BannerAdView(Context context, T ad, Campaign2 config, AdFormat2 format,
                        BannerAdListener listener) {
        this.context = context;
        this.ad = ad;
        this.config = config;
        this.format = format;
        this.listener = listener;
        this.destroyed = new AtomicBoolean(false);
    }

    /**
     * Load an ad into a WebView.
     *
     * <p>Creates WebAdLoader, sets up its listener,
     * configures WebView, and loads the creative.</p>
     *
     * @return true if load was initiated successfully
     */
    private boolean setupWebView(final BaseAd2.ExternalAdListener callback) {
        // Without a config there is no creative to load, so the attempt fails.
        if (config == null) return false;

        Campaign2.Banner BannerAd = config.getBanner();
        // An empty adm falls through to the final return false.
        if (BannerAd != null && !TextUtils.isEmpty(BannerAd.adm)) {
            // The loader is created once, and only that first pass installs callbacks and starts
            // the load; later calls only reconfigure the WebView.
            if (webLoader == null) {
                try {
                    webLoader = new WebAdLoader(context, format);
                } catch (NoClassDefFoundError ignored) {
                }
                if (webLoader == null) {
                    return false;
                }
                if (adChoiceView == null) {
                    adChoiceView = new AdChoiceView(context);
                }
                // Initialize web loader callbacks
                webLoader.listener = new WebAdLoader.WebAdLoaderListener() {
                    @Override
                    public void onStarted() {
                        // The first reportHtml argument is 1 at start, 2 here, 3 on load, and 4 on
                        // failure or close; the elapsed time is measured from startTime.
                        AdEventLogger.reportHtml(2, config, System.currentTimeMillis() - startTime,
                                ad instanceof BaseAd2 ? (BaseAd2) ad : null);
                    }

                    @Override
                    public void onClick(String url, PointPair clickInfo) {
                        new LandingPage();
                        String landingUrl;
                        String html;
                        // Any string starting with "http" (which includes https) becomes the
                        // landing URL with empty HTML, and any other string is passed as HTML with
                        // an empty URL.
                        if (url.startsWith("http")) {
                            landingUrl = url;
                            html = "";
                        } else {
                            html = url;
                            landingUrl = "";
                        }
                        Campaign2.Landing landingConfig = config.getLanding();
                        BaseAd2 baseAd = ad instanceof BaseAd2 ? (BaseAd2) ad : null;
                        // resolveContext is used so that the landing page is opened from an
                        // activity whenever one can be found, rather than from the plain context.
                        LandingPage landing = AdRegistry.createLanding(resolveContext(), html, landingUrl,
                                5, landingConfig.webMode, baseAd);

                        if (listener != null) {
                            listener.onClick(clickInfo, landing);
                        }
                    }

                    @Override
                    public boolean onActivityOpen(Activity activity, int r1) {
                        return false;
                    }

                    @Override
                    public void onLoaded() {
                        AdEventLogger.reportHtml(3, config, System.currentTimeMillis() - startTime,
                                ad instanceof BaseAd2 ? (BaseAd2) ad : null);
                        // pageLoaded is set before visible is checked, so an onVisible arriving
                        // later still sends the impression.
                        pageLoaded = true;
                        loading = false;
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                        // The renderer may be null, and every use of it is null-checked.
                        viewabilityListener = RendererFactory.getInstance().createRenderer(webView);
                        // Check immediately if already visible
                        if (visible) {
                            sendImpression();
                            if (viewabilityListener != null) {
                                viewabilityListener.onImpression();
                            }
                        }
                        AdTimer.markLoaded(BannerAdView.this);
                    }

                    @Override
                    public boolean onActivityClose(Activity activity, int r1) {
                        return false;
                    }

                    @Override
                    public void onFailed() {
                        AdEventLogger.reportHtml(4, config, System.currentTimeMillis() - startTime,
                                ad instanceof BaseAd2 ? (BaseAd2) ad : null);
                        // Failure clears loading and stamps AdTimer phase 2; it does not invoke
                        // the callback.
                        loading = false;
                        if (callback != null) {
                            new AdError(733, "Adx media loading error");
                        }
                        AdTimer.markReady(BannerAdView.this);
                    }

                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onClosed() {
                        // Closing reports the same code 4 as a load failure, then tells the
                        // listener.
                        AdEventLogger.reportHtml(4, config, System.currentTimeMillis() - startTime,
                                ad instanceof BaseAd2 ? (BaseAd2) ad : null);
                        if (listener != null) {
                            listener.onClose();
                        }
                    }
                };
                // Popups are turned off on the loader's client before any content is loaded.
                webLoader.client.popupEnabled = false;

                String webUrl = config.getBanner().adm;

                // Mark start time for metrics
                startTime = System.currentTimeMillis();
                // The start event is logged with zero elapsed time, right after startTime is set.
                AdEventLogger.reportHtml(1, config, 0L, ad instanceof BaseAd2 ? (BaseAd2) ad : null);
                // Network URLs are loaded directly, anything else is treated as HTML markup
                if (URLUtil.isNetworkUrl(webUrl)) {
                    // URLUtil.isNetworkUrl accepts http and https, and prepare is called before
                    // the URL is handed to the client.
                    webLoader.prepare();
                    webLoader.client.loadUrl(webUrl);
                } else {
                    RendererFactory.getInstance();
                    // Markup is wrapped by RendererFactory before loading, and the result is
                    // loaded as HTML rather than as a URL.
                    String renderHtml = RendererFactory.wrapHtml(webUrl);
                    webLoader.loadHtml(renderHtml);
                }
                // loading becomes true only after the load has been started.
                loading = true;
            }

            // This runs on every call, including calls after the loader already exists.
            webView = webLoader.getWebView();
            if (webView != null) {
                // Configure WebView
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                // Scrolling and zoom are disabled so the creative stays at the size set below.
                webView.setHorizontalScrollBarEnabled(false);
                webView.setHorizontalScrollbarOverlay(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setVerticalScrollbarOverlay(false);
                webView.getSettings().setSupportZoom(false);
                // Only a ViewGroup parent supplied by the loader is adopted as the container;
                // otherwise getView creates one.
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    // Adopting the parent also stamps AdTimer phase 0.
                    container = (View) parent;

                    // Configure container sizing
                    AdTimer.markStart(BannerAdView.this);
                    Campaign2.Banner banner = config.getBanner();

                    // Sizing applies only to a FrameLayout parent, whose layout params are cast to
                    // FrameLayout.LayoutParams.
                    if (parent instanceof FrameLayout) {
                        int bannerWidth = banner != null ? banner.width : 0;
                        int bannerHeight = banner != null ? banner.height : 0;
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
                        Context c = context;
                        // A configured size wins: for example, 300x250 dp is converted to px and
                        // centered, and the container's minimum height is set to 250 dp so it
                        // cannot collapse.
                        if (bannerWidth > 0 && bannerHeight > 0) {
                            params.width = DensityUtils.dpToPx(c, bannerWidth);
                            params.height = DensityUtils.dpToPx(c, bannerHeight);
                            params.gravity = Gravity.CENTER;
                            container.setMinimumHeight(DensityUtils.dpToPx(c, bannerHeight));
                        } else if (format == AdFormat2.INTERSTITIAL) {
                            // Interstitial: full screen
                            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        } else {
                            // Banner fallback - size chosen by screen width
                            params.width = DensityUtils.dpToPx(c, getAdWidth());
                            // With no configured size, getAdWidth and getAdHeight pick 320x50 or
                            // 728x90 dp.
                            params.height = DensityUtils.dpToPx(c, getAdHeight());
                            params.gravity = Gravity.CENTER;
                        }
                    }
                }
                // true whenever a WebView exists, even if its parent was not a ViewGroup and no
                // sizing was applied.
                return true;
            }
        }

        return false;
    }

    public void destroy() {
        // On the main thread cleanup runs inline; otherwise it is handed to TaskExecutor with 2 as
        // the first argument.
        if (TaskExecutor.isMainThread()) {
            cleanup();
            return;
        }
        TaskExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    public void preload(final BaseAd2.ExternalAdListener callback) {
        // The load is always deferred through TaskExecutor, so preload returns before load runs.
        TaskExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                if (!load(callback)) {
                    new AdError(733,
                            "Adx media failed to load during preload");
                }
            }
        });
    }

    /**
     * Cleanup resources; the views are released after a delay.
     */
    void cleanup() {
        try {
            // The timer entry and the renderer are released at once; the view teardown below waits
            // 1000 ms.
            AdTimer.clear(this);
            if (viewabilityListener != null) {
                viewabilityListener.release();
            }
            TaskExecutor.executeDelayed(2, new Runnable() {
                @Override
                public void run() {
                    if (onLoaded != null) onLoaded = null;
                    if (webLoader != null) {
                        webLoader.destroy();
                        webLoader = null;
                    }
                    if (container != null) {
                        // The attach listener is removed before the container reference is
                        // dropped, so a later detach does not stamp a phase for this view.
                        container.removeOnAttachStateChangeListener(attachListener);
                        container = null;
                    }

                    if (webView != null) {
                        // AdViewUtils does the WebView teardown, and the field is then nulled,
                        // which makes sendImpression a no-op.
                        AdViewUtils.destroyWebView(webView);
                        webView = null;
                    }
                }
            }, 1000L);
        } catch (Throwable ignored) {
        }
    }

    public boolean load(BaseAd2.ExternalAdListener callback) {
        // A successful load is sticky; a failed one is retried on the next call.
        if (loaded) return true;
        loaded = setupWebView(callback);
        return loaded;
    }

    public View getView() {
        // Before a successful load there is no container, so an empty FrameLayout is returned; a
        // later setupWebView replaces the field with the WebView's parent.
        if (container == null) {
            container = new FrameLayout(context);
        }
        // Phase 3 is restamped and the attach listener registered on every call.
        AdTimer.markShown(this);
        container.addOnAttachStateChangeListener(attachListener);
        return container;
    }

    public String getSlotKey() {
        // An empty string is returned when there is no config.
        return config != null ? config.getCreativeId() : "";
    }

    /**
     * Resolve the context used for the landing page.
     */
    Context resolveContext() {
        Context resolved = null;
        // Lookup order: the weakly held activity, then, for non-interstitial formats, the activity
        // that hosts the container, then the resumed activity, and finally the constructor
        // context.
        if (activityRef != null) {
            resolved = activityRef.get();
        }
        if (resolved == null && format != AdFormat2.INTERSTITIAL) {
            View anchor = container;
            try {
                // Exceptions from the lookup are swallowed, and the method moves on to the resumed
                // activity.
                Activity found = ActivityUtils.getActivity(anchor);
                if (found != null) {
                    resolved = found;
                }
            } catch (Exception ignored) {
            }
            if (resolved == null) {
                resolved = ActivityTracker.getResumedActivity();
            }
        } else if (resolved == null) {
            resolved = ActivityTracker.getResumedActivity();
        }
        return resolved != null ? resolved : context;
    }

    /**
     * Called when ad becomes visible.
     */
    public void onVisible() {
        // Phase 6 is stamped on every call, before the visible check, so the render duration is
        // recomputed each time.
        AdTimer.markFinished(this);
        if (ad instanceof BannerAdImpl) {
            // Phase 6 minus phase 4: for example, attached at 1000 ms and visible at 1300 ms gives
            // 300.
            long rd = AdTimer.getRenderDuration(this);
            ((BannerAdImpl) ad).setRenderDuration(rd);
        }

        // Only the first call changes state; the impression is sent here only if the page has
        // already loaded.
        if (!visible) {
            visible = true;
            if (pageLoaded) {
                sendImpression();
                if (viewabilityListener != null) {
                    viewabilityListener.onImpression();
                }
            }
        }
    }


    public boolean isLandingReady() {
        // Each link is null-checked, so the result is false until the client state reports ready.
        return webLoader != null
                && webLoader.client != null
                && webLoader.client.state != null
                && webLoader.client.state.ready;
    }

    /**
     * Notify HTML that ad becomes visible.
     */
    void sendImpression() {
        // Does nothing once cleanup has released the WebView.
        if (webView == null) return;
        String script = "javascript:onViewImpression()";
        // Loading a javascript: URL calls onViewImpression inside the creative's page.
        webView.loadUrl(script);

    }

    /**
     * Get banner ad width in dp based on screen width.
     * Heuristic: width > 720dp -> larger banner (728x90), else standard (320x50).
     *
     * @return width in dp
     */
    int getAdWidth() {
        int widthDp;
        // The screen width is converted to dp; for example, 1080 px at density 2.625 is about 411
        // dp, which gives 320.
        int screenDpi = DensityUtils.pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
        // The comparison is strict, so a width of exactly 720 dp uses the standard size.
        if (screenDpi > 720) {
            // Large screen - use larger banner size
            widthDp = 728;
        } else {
            // Standard width
            widthDp = 320;
        }
        return widthDp;
    }

    /**
     * Get banner ad height in dp based on screen width.
     * Heuristic: width > 720dp -> 90dp, else 50dp.
     *
     * @return height in dp
     */
    int getAdHeight() {
        int heightDp;
        // This uses the same width test as getAdWidth, so the pair is always either 728x90 or
        // 320x50.
        int screenDpi = DensityUtils.pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
        if (screenDpi > 720) {
            // Large screen - use larger banner size
            heightDp = 90;
        } else {
            // Standard height
            heightDp = 50;
        }
        return heightDp;
    }
}
