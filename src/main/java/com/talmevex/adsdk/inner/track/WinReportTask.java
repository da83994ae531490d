/*
 * Runs the same flow for nurlTracks, sent as nurl_track. URLs are resolved, a non-empty list is
 * attached to the reporter's schedule and enqueued on the TrackScheduler singleton for later
 * resends, and each event is sent once right away unless tracking is disabled.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.base.common.prefs.PreferenceStore;

public final class WinReportTask implements Runnable {
    final EventReporter reporter;
    final Context context;

    public WinReportTask(EventReporter reporter, Context context) {
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public final void run() {
        EventReporter instance = this.reporter;
        if (PreferenceStore.isTrackingDisabled()) {
            return;
        }

        for (TrackEvent event : instance.nurlTracks) {
            event.resolveUrl();
        }

        if (instance.nurlTracks.size() > 0) {
            instance.schedule.nurlTracks = instance.nurlTracks;
            TrackScheduler.getInstance().enqueue(instance.schedule);
        }

        for (TrackEvent event : instance.nurlTracks) {
            instance.sendTrack(context, "nurl_track", event);
        }
    }
}
