/*
 * Per-walk bookkeeping shared by the viewability flush and its tree visitor. The flush fills the
 * session and view sets, and visitNode consumes and removes entries while it walks. The flush then
 * clears everything except windowFocusCache, whose WeakHashMap keys let entries for collected
 * views drop out, so focus history survives across walks.
 */
package com.ads.viewability.sdk.library.walker;

import android.view.View;

import com.ads.viewability.sdk.library.adsession.AdSession;
import com.ads.viewability.sdk.library.internal.TrackedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public final class ViewTrackingState {
    final HashMap<View, ViewTrackerEntry> viewTrackers = new HashMap<>();
    final HashMap<View, String> viewToSessionId = new HashMap<>();
    final HashMap<String, View> sessionIdToView = new HashMap<>();
    final HashSet<View> visibleViews = new HashSet<>();
    final HashSet<String> newSessionIds = new HashSet<>();
    final HashSet<String> pendingSessionIds = new HashSet<>();
    final HashMap<String, String> sessionReasons = new HashMap<>();
    final HashSet<String> pictureInPictureIds = new HashSet<>();
    final Map<View, Boolean> windowFocusCache = new WeakHashMap<>();
    boolean hasImpressions;

    /**
     * Maps each still-alive tracked view of the session to an entry listing session ids. Views
     * whose weak reference is already cleared are skipped. A view registered by two sessions gets
     * one entry holding both ids, and the same session added twice appends its id twice.
     */
    final void addSessionViews(AdSession adSession) {
        for (TrackedView trackedView : adSession.viewRegistry.views) {
            View referenceView = trackedView.viewRef.get();
            if (referenceView != null) {
                ViewTrackerEntry entry = this.viewTrackers.get(referenceView);
                if (entry != null) {
                    entry.addSessionId(adSession.adSessionId);
                } else {
                    this.viewTrackers.put(referenceView, new ViewTrackerEntry(trackedView, adSession.adSessionId));
                }
            }
        }
    }

    /**
     * Pairs a tracked view with the ids of every session that registered it during the current
     * walk.
     */
    public static final class ViewTrackerEntry {
        public final TrackedView viewRef;
        public final ArrayList<String> sessionIds = new ArrayList<>();

        public ViewTrackerEntry(TrackedView trackedView, String sessionId) {
            viewRef = trackedView;
            addSessionId(sessionId);
        }

        public final void addSessionId(String sessionId) {
            sessionIds.add(sessionId);
        }
    }

}
