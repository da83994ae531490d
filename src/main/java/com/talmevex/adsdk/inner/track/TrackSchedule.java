package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.inner.campaign.Campaign2;

import java.util.List;

/**
 * One ad's tracker lists as the TrackScheduler repeats them: how often each was sent and when.
 */
public final class TrackSchedule {
    private final AbstractTracker tracker;
    public final Campaign2.TrackPolicy policy;
    public List<TrackEvent> implTracks;
    public List<TrackEvent> clickTracks;
    public List<TrackEvent> nurlTracks;
    public List<TrackEvent> lurlTracks;
    public int implCount;
    public int clickCount;
    public int nurlCount;
    public int lurlCount;
    /**
     * Times start at construction, in epoch milliseconds.
     */
    public long implTime = System.currentTimeMillis();
    public long clickTime = System.currentTimeMillis();
    public long nurlTime = System.currentTimeMillis();
    public long lurlTime = System.currentTimeMillis();

    TrackSchedule(AbstractTracker tracker, Campaign2.TrackPolicy policy) {
        this.tracker = tracker;
        this.policy = policy;
    }

    public boolean canSend(int count) {
        // count is the number of sends so far; the policy alone sets the limit.
        return policy.canRetry(count);
    }

    /** Nothing left to repeat: no list, every URL delivered, or no attempts left. */
    public boolean isExhausted(List<TrackEvent> tracks, int count) {
        // A null or empty list, or one past its attempt limit, counts as done, so the scheduler
        // can drop it.
        if (tracks == null || tracks.isEmpty() || !canSend(count)) {
            return true;
        }
        // One undelivered URL keeps the whole list alive.
        for (TrackEvent event : tracks) {
            if (!tracker.isDelivered(event)) {
                return false;
            }
        }
        return true;
    }

    /** Repeats a URL not yet delivered. */
    public void sendTrack(Context context, String type, TrackEvent event) {
        // Delivered URLs are skipped here and again in the tracker's sendTrack.
        if (!tracker.isDelivered(event)) {
            tracker.sendTrack(context, type, event);
        }
    }
}
