package com.talmevex.adsdk.ad;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdBid;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.GlobalConfig;
import com.talmevex.adsdk.inner.landing.LandingConfig;
import com.talmevex.adsdk.inner.landing.LandingPage;
import com.talmevex.adsdk.inner.metric.AdEventLogger;
import com.talmevex.adsdk.inner.track.ClickReportTask;
import com.talmevex.adsdk.inner.track.EventReporter;
import com.talmevex.adsdk.inner.track.ImpressionReportTask;
import com.talmevex.adsdk.inner.track.TrackEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every ad: holds the campaign and request it was loaded for, its show state, its
 * listener, and its trackers; reports shows, clicks and closes to the listener, metrics and
 * tracker URLs.
 */
public abstract class BaseAd2<T extends Ad, U extends Campaign2> implements Ad, AdLoadListener2<T> {

    /** What the ad was loaded with. */
    public static final class LoadState<U> {
        public final Context context;
        public final U campaign;
        public final AdRequest2 request;

        LoadState(Context context, U campaign, AdRequest2 request) {
            this.context = context;
            this.campaign = campaign;
            this.request = request;
        }
    }

    /** The app-wide state an ad runs with. */
    public static final class SdkEnvironment {
        public final Context appContext;
        public final GlobalConfig config;

        SdkEnvironment(Context appContext, GlobalConfig config) {
            this.appContext = appContext;
            this.config = config;
        }
    }

    /** Something on screen that may take a tap on the ad for itself (a skip or close area). */
    public interface ClickInterceptor {
        boolean interceptClick();
    }

    /** The screen that shows the ad, as the ad sees it. */
    public interface Owner {
        LandingConfig getLandingConfig(Context context, String url, int position);

        boolean isActive();

        /** How the screen was closed (1 plain, 2 after the end card, ...). */
        int getCloseType();

        boolean isSkipAllowed();

        boolean isBackAllowed();

        void onRefresh();
    }

    /** Reports what happens on the ad's screen to metrics. */
    public final class StatsTracker {
        public void reportClick() {
            if (loadState.campaign != null) {
                loadState.campaign.clicked = true;
            }
        }

        public void reportError(String message) {
            AdEventLogger.reportAdError(loadState.campaign, new AdError(801, message), true);
        }
    }

    /** Told when a preloaded creative is ready; every callback is optional. */
    public interface ExternalAdListener {
    }

    public final LoadParams loadParams;
    public final AdRequest2 request;
    public final LoadState<U> loadState;
    /**
     * loadState, loadContext and config are one object under three names.
     */
    public final LoadState<U> loadContext;
    public boolean loadTracked;
    public boolean shown;
    public boolean destroyed;
    public boolean cancelled;
    public boolean registered;
    public boolean finished;
    public boolean clickEnabled = true;
    public Integer stateValue = 0;
    /**
     * Weak so the ad does not keep the interceptor alive after its screen has gone.
     */
    public WeakReference<ClickInterceptor> clickInterceptor;
    public final SdkEnvironment sdkEnvironment;
    /** The load state under the name the end-card code uses. */
    public final LoadState<U> config;
    public final StatsTracker statsTracker = new StatsTracker();
    public WeakReference<Owner> ownerRef;
    /** An inner ad this one shows (a wrapper's native ad). */
    protected BaseAd2<?, ?> attachedAd;
    /** The ad that shows this one on its screen and reports the show for it. */
    private BaseAd2<?, ?> host;
    private View.OnAttachStateChangeListener impressionTracker;
    protected View attachedView;
    private AdListener adListener;
    private boolean showing;
    private long showTime;
    private final Map<String, Object> extras = new HashMap<>();
    private final EventReporter trackers;
    private AdBid bid;

    @SuppressWarnings("unchecked")
    public BaseAd2(LoadParams params) {
        this.loadParams = params;
        this.request = params.request;
        // The cast is unchecked; a placement of another type fails only where it is used as U.
        this.loadState = new LoadState<>(params.context, (U) params.placement, params.request);
        this.loadContext = loadState;
        this.config = loadState;
        // appContext is preferred; of whichever is used, its application context is kept when
        // there is one, and null stays null.
        Context context = params.appContext != null ? params.appContext : params.context;
        this.sdkEnvironment = new SdkEnvironment(context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context, GlobalConfig.getInstance());
        Campaign2 campaign = params.placement;
        // No campaign means no trackers: impression and click tasks are skipped and getBid() gives
        // null.
        this.trackers = campaign == null ? null : new EventReporter(campaign.getTrackStrategy(),
                toEvents(campaign.getImpTracks()), toEvents(campaign.getClickTracks()),
                toEvents(campaign.getWinTracks()), toEvents(campaign.getLossTracks()),
                new HashMap<String, String>());
    }

    private static TrackEvent[] toEvents(Campaign2.Tracker[] trackers) {
        // Null tracker lists become empty arrays, so EventReporter never gets null.
        if (trackers == null) {
            return new TrackEvent[0];
        }
        TrackEvent[] events = new TrackEvent[trackers.length];
        for (int i = 0; i < trackers.length; i++) {
            events[i] = new TrackEvent(trackers[i].json);
        }
        return events;
    }

    public U getCampaign() {
        // Throws when the ad was built without a campaign; code that may meet that case checks
        // loadState.campaign instead.
        if (loadState.campaign == null) {
            throw new IllegalStateException("No campaign.");
        }
        return loadState.campaign;
    }

    public U getAdData() {
        return getCampaign();
    }

    public Object getProperty(String key, Object defaultValue) {
        Object value = extras.get(key);
        // A missing key and a null value both give the default.
        return value == null ? defaultValue : value;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <ValueType> ValueType getExtra(String name, ValueType defaultValue) {
        Object value = extras.get(name);
        // The cast is unchecked: a value of another type fails with ClassCastException where the
        // caller uses it, not here.
        return value == null ? defaultValue : (ValueType) value;
    }

    /** The load took place; the campaign's lifetime counts from now. */
    public void onLoaded() {
        Campaign2 campaign = loadState.campaign;
        if (campaign != null) {
            campaign.loadTime = SystemClock.elapsedRealtime();
        }
    }

    public void recordError(int code, String message) {
        if (loadState.campaign != null) {
            AdEventLogger.reportFilledFailure(this, code, message);
        }
    }

    /** Starts the load; subclasses load their content and report through the callback. */
    @Override
    public void load(AdLoadListener2.LoadCallback<T> loadCallback) {
        loadAd(loadCallback);
    }

    public void loadAd(AdLoadListener2.LoadCallback<T> loadCallback) {
    }

    @Override
    public boolean hasExpired() {
        Campaign2 campaign = loadState.campaign;
        // No campaign counts as expired. Lifetime counts from createTime: created at 1000 ms with
        // expireTime 3000, the ad is expired once elapsedRealtime passes 4000.
        return campaign == null || SystemClock.elapsedRealtime() - campaign.createTime > campaign.expireTime;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isAdAvailable() {
        // An ad is available once only: after a show it never is again, nor when destroyed or
        // expired.
        return !destroyed && !shown && !hasExpired();
    }

    public final boolean isShowing() {
        return showing;
    }

    public final void markShowing() {
        showing = true;
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    protected final AdListener getAdListener() {
        return adListener;
    }

    /** The ad is on screen: tells the listener, reports the impression and calls its trackers. */
    public void notifyShow() {
        // A second call does nothing, even when the first only marked an attached ad shown.
        if (shown) {
            return;
        }
        shown = true;
        // An attached ad stops here; its host reports the show.
        if (host != null) {
            return;
        }
        // The base for a click's time since show; with no show first it stays 0 and the click
        // reports the whole elapsedRealtime.
        showTime = SystemClock.elapsedRealtime();
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdDisplayed();
        }
        // "width*height" of the view, e.g. "320*50"; empty when no view is attached.
        String size = attachedView == null ? "" : attachedView.getWidth() + "*" + attachedView.getHeight();
        AdEventLogger.reportImpression(this, "100", size, 0L, 0L, attachedView);
        if (trackers != null) {
            TaskExecutor.execute(1, new ImpressionReportTask(trackers, loadState.context));
        }
    }

    public void notifyShowFailed(int code, String message) {
        AdEventLogger.reportAdError(loadState.campaign, new AdError(code, message), true);
        if (adListener != null) {
            adListener.onAdError(new AdError(code, message));
        }
    }

    public void notifyClosed() {
        // Only a markShowing() ad closes, and a second call does nothing.
        if (!showing) {
            return;
        }
        showing = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    /** A click on the creative, whose landing page has been opened. */
    public void onAdClick(PointPair point, int type, int source, LandingPage landing) {
        // Clicks on a destroyed ad are dropped; getCampaign() below throws when there is no
        // campaign.
        if (destroyed) {
            return;
        }
        Campaign2 campaign = getCampaign();
        campaign.clicked = true;
        if (adListener != null) {
            adListener.onAdClicked();
        }
        String size = attachedView == null ? "" : attachedView.getWidth() + "*" + attachedView.getHeight();
        AdEventLogger.reportClick(this, size, point == null ? "" : String.valueOf(type), type, source,
                landing == null ? 0 : landing.urlType, SystemClock.elapsedRealtime() - showTime, 1, 1,
                attachedView, landing == null ? null : landing.url);
        if (landing != null) {
            AdEventLogger.reportClickThrough(campaign, landing, this);
        }
        if (trackers != null) {
            TaskExecutor.execute(1, new ClickReportTask(trackers, loadState.context));
        }
    }

    /** A click on a bound view (native): the point in the root and the root's size. */
    public void performClick(PointPair point, int height, int width, LandingPage landing) {
        // height and width are not passed on; a bound-view click reports type 0 and source 1.
        onAdClick(point, 0, 1, landing);
    }

    /** A click with the tag of the element clicked and where it came from. */
    public void handleClick(PointPair point, int elementTag, int source, LandingPage landing) {
        onAdClick(point, elementTag, source, landing);
    }

    public void attachAd(BaseAd2<?, ?> ad) {
        this.attachedAd = ad;
        // Links both ways: this ad keeps the inner one, and the inner one's shows stop early in
        // notifyShow().
        ad.host = this;
    }

    /** Whether the object is no ad, or a destroyed one. */
    public static boolean isInvalid(Object ad) {
        return !(ad instanceof BaseAd2) || ((BaseAd2<?, ?>) ad).destroyed;
    }

    public void reportError(int code, String message) {
        notifyShowFailed(code, message);
    }

    /** The ad's views are bound. */
    public void onRenderComplete() {
        registered = true;
    }

    /** Counts the impression once the bound view is on screen. */
    public void startTracking() {
        final View view = attachedView;
        if (view == null || shown) {
            return;
        }
        // Already in a window: the impression counts now.
        if (view.getWindowToken() != null) {
            notifyShow();
            return;
        }
        // Drops any earlier tracker so the view holds at most one of these listeners.
        stopTracking();
        impressionTracker = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removed before notifyShow() so only the first attach counts.
                v.removeOnAttachStateChangeListener(this);
                notifyShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        view.addOnAttachStateChangeListener(impressionTracker);
    }

    public void stopTracking() {
        if (impressionTracker != null && attachedView != null) {
            attachedView.removeOnAttachStateChangeListener(impressionTracker);
        }
        impressionTracker = null;
    }

    /** Before the ad-info view is bound; nothing to prepare here. */
    public void prepareAdChoice() {
    }

    public String getAdLabel(Context context) {
        return a(context);
    }

    /** The user closed the ad. */
    public void finish() {
        // onAdClosed is sent at most once through this method.
        if (!finished) {
            finished = true;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }

    public void pauseRendering() {
    }

    public void releaseResources() {
        stopTracking();
    }

    public void attachAdView(View view, boolean clickable) {
        this.attachedView = view;
    }

    public void onDismissed() {
    }

    public void onClose() {
    }

    /** Closed, with how it was closed. */
    public void onClose(int closeType) {
        onClose();
    }

    public void onPause() {
    }

    public void release() {
        // Only the listener is dropped; later callbacks reach no one.
        adListener = null;
    }

    @Override
    public void destroy() {
        // destroyAd() runs once however often destroy() is called.
        if (!destroyed) {
            destroyed = true;
            destroyAd();
        }
    }

    public void destroyAd() {
        releaseResources();
        release();
    }

    /** The "Ad" label shown on the creative. */
    public String a(Context context) {
        return "Ad";
    }

    /** Whether the sponsor (advertiser domain) is shown beside the label. */
    public boolean p() {
        return loadState.campaign != null && !TextUtils.isEmpty(loadState.campaign.advertiserDomain);
    }

    @Override
    public String getCreativeId() {
        // An empty string, not null, when there is no campaign.
        return loadState.campaign == null ? "" : loadState.campaign.getCreativeId();
    }

    /** The bid, for a campaign won in an auction (it carries a bid id). */
    @Override
    public AdBid getBid() {
        Campaign2 campaign = loadState.campaign;
        // Built once and kept; with no campaign, no bid id or no trackers the result is null.
        if (bid == null && campaign != null && !TextUtils.isEmpty(campaign.bidId) && trackers != null) {
            bid = new AdBids.AdBidImpl(loadParams, campaign, trackers);
        }
        return bid;
    }
}
