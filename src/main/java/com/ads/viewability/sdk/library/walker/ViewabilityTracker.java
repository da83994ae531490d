/*
 * Runs a periodic viewability walk on the main looper. A self-rescheduling Runnable posts the
 * flush about every 200 ms while started. Each flush sorts active ad sessions into visible, not
 * visible with a reason, or skipped, then builds JSON view-tree states and submits them as tasks
 * to the event sender's queue. All visible sessions share one tree walk, with this tracker passed
 * as the processor's NodeVisitor. Per-walk state lives in ViewTrackingState and is cleared at the
 * end of each flush. The single static instance's private fields are read directly by the flush
 * Runnable.
 */
package com.ads.viewability.sdk.library.walker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import com.ads.viewability.sdk.library.adsession.AdSession;
import com.ads.viewability.sdk.library.internal.AdSessionRegistry;
import com.ads.viewability.sdk.library.internal.WalkCompletionNotifier;
import com.ads.viewability.sdk.library.processor.NodeProcessor;
import com.ads.viewability.sdk.library.processor.NodeProcessorFactory;
import com.ads.viewability.sdk.library.utils.JsonUtils;
import com.ads.viewability.sdk.library.utils.ViewUtils;
import com.ads.viewability.sdk.library.walker.async.AsyncTaskQueue;
import com.ads.viewability.sdk.library.walker.async.NotVisibleStateTask;
import com.ads.viewability.sdk.library.walker.async.VisibleStateTask;
import com.ads.viewability.sdk.library.weakreference.ViewWeakReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ViewabilityTracker implements NodeProcessor.NodeVisitor {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created eagerly; the package-private constructor keeps other packages on getInstance.
     */
    private static ViewabilityTracker instance = new ViewabilityTracker();
    /**
     * Non-null exactly while refreshing is scheduled; refreshTask checks it to decide whether to
     * keep looping.
     */
    private static Handler refreshHandler = null;
    // Walks the views of all active ad sessions and publishes their viewability state.
    private static final Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            ViewabilityTracker tracker = ViewabilityTracker.getInstance();
            // Resets per-walk data so onHiddenViews only ever receives views found in this walk.
            tracker.viewCount = 0;
            tracker.pendingViews.clear();
            tracker.hasActiveSession = false;
            // Set when any registered session tracks hidden views; only then does visitNode
            // collect pendingViews.
            for (AdSession adSession : Collections.unmodifiableCollection(AdSessionRegistry.getInstance().adSessions)) {
                if (adSession.isTrackingHiddenViews()) {
                    tracker.hasActiveSession = true;
                    break;
                }
            }
            // Start time used for the elapsed duration passed to observers at the end of the
            // flush.
            tracker.flushStartNanos = System.nanoTime();
            ViewTrackingState pageTracker = tracker.viewState;
            AdSessionRegistry activityManager = AdSessionRegistry.getInstance();
            if (activityManager != null) {
                Collection<AdSession> collection = Collections.unmodifiableCollection(activityManager.adSessions);
                for (AdSession adSession : collection) {
                    View adView = adSession.getAdView();
                    // Inactive sessions produce no task at all in this walk.
                    if (adSession.isActive()) {
                        String adSessionId = adSession.adSessionId;
                        if (adView != null) {
                            Activity pipActivity = null;
                            // Unwraps ContextWrapper layers until an Activity is found. A context
                            // that is not a wrapper, such as an application context, ends the loop
                            // with no Activity, so isPip stays false.
                            for (Context context = adView.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
                                if (context instanceof Activity) {
                                    pipActivity = (Activity) context;
                                    break;
                                }
                            }
                            boolean isPip = pipActivity == null ? false
                                    : pipActivity.isInPictureInPictureMode();
                            if (isPip) {
                                pageTracker.pictureInPictureIds.add(adSessionId);
                            }
                            String reason = null;
                            // Detached views get "notAttached" before window focus is consulted.
                            if (!adView.isAttachedToWindow()) {
                                reason = "notAttached";
                            } else {
                                boolean focusLostReported;
                                // Focus tracking runs across walks. A view with focus drops its
                                // cache entry. A view that lost focus is cached as false and still
                                // walked, and visitNode flips the entry to true when it reports
                                // the view without focus. Later flushes read true and give
                                // "noWindowFocus" unless the Activity is in picture-in-picture.
                                if (adView.hasWindowFocus()) {
                                    pageTracker.windowFocusCache.remove(adView);
                                    focusLostReported = false;
                                } else if (pageTracker.windowFocusCache.containsKey(adView)) {
                                    focusLostReported = (boolean) pageTracker.windowFocusCache.get(adView);
                                } else {
                                    pageTracker.windowFocusCache.put(adView, false);
                                    focusLostReported = false;
                                }
                                if (!focusLostReported || isPip) {
                                    // Climbs from the ad view through its View parents and stops
                                    // at the first one that has a not-visible reason.
                                    HashSet<View> checkedViews = new HashSet<>();
                                    View currentView = adView;
                                    while (true) {
                                        // Reaching the top without a reason adds the whole chain,
                                        // so visitNode can follow it down from the root. If a
                                        // reason is found, the checked views are discarded.
                                        if (currentView == null) {
                                            pageTracker.visibleViews.addAll(checkedViews);
                                            break;
                                        }
                                        reason = ViewUtils.getNotVisibleReason(currentView);
                                        if (reason != null) {
                                            break;
                                        }
                                        checkedViews.add(currentView);
                                        ViewParent parent = currentView.getParent();
                                        currentView = parent instanceof View ? (View) parent : null;
                                    }
                                } else {
                                    reason = "noWindowFocus";
                                }
                            }
                            // Visible sessions feed the shared walk. "noWindowFocus" sessions get
                            // no event this walk. Any other reason makes the session pending with
                            // that reason.
                            if (reason == null) {
                                pageTracker.newSessionIds.add(adSessionId);
                                pageTracker.viewToSessionId.put(adView, adSessionId);
                                pageTracker.addSessionViews(adSession);
                            } else if (reason != "noWindowFocus") {
                                pageTracker.pendingSessionIds.add(adSessionId);
                                pageTracker.sessionIdToView.put(adSessionId, adView);
                                pageTracker.sessionReasons.put(adSessionId, reason);
                            }
                        } else {
                            // With no ad view, no view is mapped, so the pending pass requests the
                            // view processor's state for null.
                            pageTracker.pendingSessionIds.add(adSessionId);
                            pageTracker.sessionReasons.put(adSessionId, "noAdView");
                        }
                    }
                }
            }
            // One timestamp shared by every task submitted from this flush.
            long nanoTime = System.nanoTime();
            NodeProcessor screenProcessor = tracker.adEvents.screenProcessor;
            if (tracker.viewState.pendingSessionIds.size() > 0) {
                // Each pending session gets its own root state and task carrying a one-id set; two
                // pending sessions give two NotVisibleStateTasks.
                for (String sessionId : tracker.viewState.pendingSessionIds) {
                    JSONObject rootState = screenProcessor.getState(null);
                    View view = tracker.viewState.sessionIdToView.get(sessionId);
                    NodeProcessor viewProcessor = tracker.adEvents.viewProcessor;
                    String reason = tracker.viewState.sessionReasons.get(sessionId);
                    // Both pending paths above store a reason, so this branch runs for every
                    // pending id in this flush.
                    if (reason != null) {
                        JSONObject adViewState = viewProcessor.getState(view);
                        JsonUtils.setSessionId(adViewState, sessionId);
                        JsonUtils.setNotVisibleReason(adViewState, reason);
                        JsonUtils.addChildState(rootState, adViewState);
                    }
                    JsonUtils.updateRootState(rootState);
                    HashSet<String> sessionIds = new HashSet<>();
                    sessionIds.add(sessionId);
                    SessionEventSender sender = tracker.eventSender;
                    sender.dispatcher.submit(new NotVisibleStateTask(sender, sessionIds, rootState, nanoTime));
                }
            }
            // All visible sessions share one walk from the screen root and one VisibleStateTask
            // carrying every visible id.
            if (tracker.viewState.newSessionIds.size() > 0) {
                JSONObject rootState = screenProcessor.getState(null);
                tracker.processAdView(null, screenProcessor, rootState, ViewabilityState.VISIBLE, false);
                JsonUtils.updateRootState(rootState);
                SessionEventSender sender = tracker.eventSender;
                HashSet<String> visibleSessionIds = tracker.viewState.newSessionIds;
                sender.dispatcher.submit(new VisibleStateTask(sender, visibleSessionIds, rootState, nanoTime));
                // Every registered session, not only those tracking hidden views, receives the
                // same pendingViews list.
                if (tracker.hasActiveSession) {
                    for (AdSession adSession2 : Collections.unmodifiableCollection(AdSessionRegistry.getInstance().adSessions)) {
                        adSession2.onHiddenViews(tracker.pendingViews);
                    }
                }
            } else {
                // Runs whenever no session is visible, even if not-visible tasks were just
                // submitted.
                tracker.eventSender.dispatchEvents();
            }
            // Per-walk state is cleared so the next flush starts empty; windowFocusCache is kept
            // because its focus history spans walks.
            ViewTrackingState pageTracker2 = tracker.viewState;
            pageTracker2.viewToSessionId.clear();
            pageTracker2.viewTrackers.clear();
            pageTracker2.sessionIdToView.clear();
            pageTracker2.visibleViews.clear();
            pageTracker2.newSessionIds.clear();
            pageTracker2.pendingSessionIds.clear();
            pageTracker2.sessionReasons.clear();
            pageTracker2.hasImpressions = false;
            pageTracker2.pictureInPictureIds.clear();
            tracker.notifyObservers(System.nanoTime() - tracker.flushStartNanos);
            WalkCompletionNotifier.getInstance().notifyWalkCompleted();
        }
    };
    /**
     * Each run posts a flush and schedules itself again after 200 ms, until refreshHandler is
     * nulled.
     */
    private static final Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            if (ViewabilityTracker.refreshHandler != null) {
                ViewabilityTracker.refreshHandler.post(ViewabilityTracker.flushTask);
                ViewabilityTracker.refreshHandler.postDelayed(ViewabilityTracker.refreshTask, 200L);
            }
        }
    };
    /**
     * Observers notified after each flush with the walk's elapsed time.
     */
    public List<ViewObserver> observers = new ArrayList<>();
    SessionEventSender eventSender = new SessionEventSender(new AsyncTaskQueue());
    private boolean hasActiveSession = false;
    /**
     * Weak references to views found PENDING outside any registered subtree in the current walk.
     */
    private final List<ViewWeakReference> pendingViews = new ArrayList<>();
    private ViewTrackingState viewState = new ViewTrackingState();
    private NodeProcessorFactory adEvents = new NodeProcessorFactory();
    private long flushStartNanos;
    /**
     * Counts views added to the JSON tree during the current walk.
     */
    private int viewCount;

    ViewabilityTracker() {
    }

    public static ViewabilityTracker getInstance() {
        return instance;
    }

    /**
     * Repeated calls while running do nothing. The first flush is posted at once, and the loop
     * starts 200 ms later.
     */
    public static void scheduleRefresh() {
        if (refreshHandler == null) {
            refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.post(flushTask);
            refreshHandler.postDelayed(refreshTask, 200L);
        }
    }

    /**
     * Removes only refreshTask; a flushTask already posted still runs once.
     */
    public static void cancelRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler = null;
        }
    }

    private void notifyObservers(long elapsedNanos) {
        if (observers.size() > 0) {
            for (ViewObserver observer : observers) {
                TimeUnit.NANOSECONDS.toMillis(elapsedNanos);
                boolean isInstanceOf = observer instanceof ImpressionObserver;
            }
        }
    }

    /**
     * Only VISIBLE maps to true for the iterateChildren flag; PENDING passes false.
     */
    private void processAdView(View view, NodeProcessor processor, JSONObject json, int state, boolean inTrackedSubtree) {
        processor.iterateChildren(view, json, this, state == ViewabilityState.VISIBLE, inTrackedSubtree);
    }

    @Override
    public final void visitNode(View view, NodeProcessor processor, JSONObject json, boolean inTrackedSubtree) {
        // A view with a not-visible reason is skipped along with its whole subtree.
        if (ViewUtils.getNotVisibleReason(view) == null) {
            int viewabilityState;
            // For example, a root with children A and B, where A leads to a visible ad view, is
            // walked in that order. A and the ad view are VISIBLE, and the ad view sets
            // hasImpressions, so B becomes PENDING instead of HIDDEN.
            if (this.viewState.visibleViews.contains(view)) {
                viewabilityState = ViewabilityState.VISIBLE;
            } else if (this.viewState.hasImpressions) {
                viewabilityState = ViewabilityState.PENDING;
            } else {
                viewabilityState = ViewabilityState.HIDDEN;
            }
            // HIDDEN views are neither recorded nor descended into.
            if (viewabilityState != ViewabilityState.HIDDEN) {
                JSONObject childState = processor.getState(view);
                JsonUtils.addChildState(json, childState);
                ViewTrackingState pageTracker = this.viewState;
                String sessionId;
                // Removing the mapping means each ad view is tagged at most once per walk, and an
                // empty map skips the lookup.
                if (pageTracker.viewToSessionId.size() == 0) {
                    sessionId = null;
                } else {
                    sessionId = pageTracker.viewToSessionId.get(view);
                    if (sessionId != null) {
                        pageTracker.viewToSessionId.remove(view);
                    }
                }
                // An ad view gets its session id, focus and picture-in-picture flags, and is not
                // descended into.
                if (sessionId != null) {
                    JsonUtils.setSessionId(childState, sessionId);
                    ViewTrackingState pageTracker2 = this.viewState;
                    boolean hasWindowFocus = false;
                    // The cache holds this view only if it lacked focus when the flush ran. The
                    // view is reported without focus and marked true, so the next flush skips it
                    // as "noWindowFocus".
                    if (pageTracker2.windowFocusCache.containsKey(view)) {
                        pageTracker2.windowFocusCache.put(view, true);
                    } else {
                        hasWindowFocus = true;
                    }
                    JsonUtils.setHasWindowFocus(childState, Boolean.valueOf(hasWindowFocus));
                    JsonUtils.setPipActive(childState, Boolean.valueOf(this.viewState.pictureInPictureIds.contains(sessionId)));
                    this.viewState.hasImpressions = true;
                } else {
                    ViewTrackingState pageTracker3 = this.viewState;
                    // A registered tracked view gets its session id list attached, and its entry
                    // is removed so the list is attached only once.
                    ViewTrackingState.ViewTrackerEntry trackerEntry = pageTracker3.viewTrackers.get(view);
                    boolean hasEntry = trackerEntry != null;
                    if (hasEntry) {
                        pageTracker3.viewTrackers.remove(view);
                    }
                    if (hasEntry) {
                        JsonUtils.addTrackerEntry(childState, trackerEntry);
                    }
                    // The flag passes down, so descendants of a registered view also count as
                    // inside a tracked subtree.
                    boolean sessionStarted = inTrackedSubtree || hasEntry;
                    // Collects views only when some session tracks hidden views, the view is
                    // PENDING, and it is outside every registered subtree.
                    if (this.hasActiveSession && viewabilityState == ViewabilityState.PENDING && !sessionStarted) {
                        this.pendingViews.add(new ViewWeakReference(view));
                    }
                    processAdView(view, processor, childState, viewabilityState, sessionStarted);
                }
                // Counts only views that were added to the JSON tree.
                this.viewCount++;
            }
        }
    }

    public interface ViewObserver {
    }

    public interface ImpressionObserver extends ViewObserver {
    }

}
