package com.talmevex.adsdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.track.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad event tracker
 * Sends the tracking URLs configured for ad events.
 */
final class AdEventTracker {

    private final Context context;
    private final Map<Integer, List<Campaign2.EventTrack>> eventItems;
    private final EventReporter reporter;

    // Track sent status per event - whether all URLs for this type have been sent
    private boolean event1Done;
    private boolean event2Done;
    private boolean event3Done;
    private boolean event4Done;

    // Visibility start timestamps
    private long event2Time;
    private long event3Time;
    private long event4Time;

    /**
     * Set from the adx type; when false, event 4 entries are dropped at load time.
     */
    final boolean enabled; // Whether event 4 is tracked

    AdEventTracker(Context context, Campaign2 config, EventReporter reporter) {
        this.context = context;
        this.reporter = reporter;
        this.eventItems = new HashMap<>();
        this.enabled = AdStatusChecks.isCompletedStatus(config.getAdxType());
        loadItems(config);
    }

    /**
     * The index is zero-based and the key is one-based, e.g. type 2, index 0 gives "event2_1".
     */
    private static String eventKey(int eventType, int index) {
        return "event" + eventType + "_" + (index + 1);
    }

    private long getTime(int eventType) {
        return switch (eventType) {
            case 2 -> event2Time;
            case 3 -> event3Time;
            case 4 -> event4Time;
            // 0 means "no visibility start recorded", and checkAndSend relies on that.
            default -> 0;
        };
    }

    /**
     * Records visibility start time
     *
     * @param eventType event type
     */
    private void recordTime(int eventType, long currentTimeMillis) {
        switch (eventType) {
            case 2 -> event2Time = currentTimeMillis;
            case 3 -> event3Time = currentTimeMillis;
            case 4 -> event4Time = currentTimeMillis;
        }
    }

    private void loadItems(Campaign2 config) {
        int adType = config.getType();
        int adxType = config.getAdxType();
        boolean isVideoAd = adType == 1 || adType == 2;
        boolean hasVideo = adxType == 2 || adxType == 4;
        // URLs are loaded only for ad type 1 or 2 with adx type 2 or 4, or for ad type 4 with adx
        // type 1, 2 or 4; every other combination tracks nothing.
        if (!isVideoAd || !hasVideo) {
            if (adType != 4) return;
            switch (adxType) {
                case 1:
                case 2:
                case 4:
                    break;
                default:
                    return;
            }
        }

        Campaign2.EventTrack[] impressions = config.getEventTracks();
        if (impressions == null || impressions.length == 0) return;

        for (Campaign2.EventTrack item : impressions) {
            if (item == null) continue;
            // Only method 1 with a non-empty URL is kept; duplicate entries stay and are each
            // sent.
            if (item.method != 1) continue;
            if (TextUtils.isEmpty(item.url)) continue;

            switch (item.event) {
                default:
                    continue;

                case 1:
                case 2:
                case 3:
                    break;

                case 4:
                    // Event 4 only when enabled
                    if (!enabled) continue;
                    break;
            }

            List<Campaign2.EventTrack> list = eventItems.get(item.event);
            if (list == null) {
                list = new ArrayList<>();
                eventItems.put(item.event, list);
            }
            list.add(item);
        }
    }

    /**
     * Whether this event type has nothing left to send
     */
    private boolean shouldLoad(int eventType, boolean done) {
        // An event type with no URLs counts as finished, so allDone can be true without anything
        // being sent.
        return !eventItems.containsKey(eventType) || done;
    }

    /**
     * Returns whether all URLs for this event type have been sent
     */
    private boolean isDone(int eventType) {
        return switch (eventType) {
            case 1 -> event1Done;
            case 2 -> event2Done;
            case 3 -> event3Done;
            case 4 -> event4Done;
            // Unknown types count as done, so sendEvents ignores them.
            default -> true;
        };
    }

    /**
     * Mark event as completed (all URLs sent)
     */
    private void markDone(int eventType) {
        switch (eventType) {
            case 1 -> event1Done = true;
            case 2 -> event2Done = true;
            case 3 -> event3Done = true;
            case 4 -> event4Done = true;
        }
    }

    /**
     * Send all URLs for a single event type
     */
    final void sendEvents(int eventType) {
        if (isDone(eventType)) return;

        List<Campaign2.EventTrack> list = eventItems.get(eventType);
        if (list == null || list.isEmpty()) {
            markDone(eventType);
            return;
        }

        // Mark as done first
        markDone(eventType);

        for (int i = 0; i < list.size(); i++) {
            reporter.sendAsync(context, list.get(i), eventKey(eventType, i));
        }
    }

    /**
     * Check visibility for an event and send if threshold met.
     * @param eventType event type
     * @param isFullyVisible whether ad is currently fully visible
     * @param visibleThreshold required dwell time in ms
     * @param currentTimeMillis current time in ms
     */
    final void checkAndSend(int eventType, boolean isFullyVisible, long visibleThreshold, long currentTimeMillis) {
        if (!eventItems.containsKey(eventType)) return;
        if (isDone(eventType)) return;

        // Losing full visibility resets the timer; the dwell time must be continuous.
        if (!isFullyVisible) {
            recordTime(eventType, 0);
            return;
        }

        long visibleTime = getTime(eventType);
        // The first visible tick only starts the clock, so sending needs at least two calls. With
        // a threshold of 1000 and a start at t=5000, it sends once t is 6000 or later.
        if (visibleTime == 0) {
            recordTime(eventType, currentTimeMillis);
        } else if ((currentTimeMillis - visibleTime) >= visibleThreshold) {
            sendEvents(eventType);
        }
    }

    /**
     * Returns whether all event URLs have been sent.
     */
    final boolean allDone() {
        // Each type is finished when it was never configured or has already been sent.
        boolean actual1 = shouldLoad(1, event1Done);
        boolean actual2 = shouldLoad(2, event2Done);
        boolean actual3 = shouldLoad(3, event3Done);
        boolean actual4 = shouldLoad(4, event4Done);
        return actual1 && actual2 && actual3 && actual4;
    }
}
