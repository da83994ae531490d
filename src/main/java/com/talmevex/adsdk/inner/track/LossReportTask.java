/*
 * Runs the report flow for lurlTracks. It resolves their URLs, stores the list on the reporter's
 * schedule and enqueues that schedule when the list is non-empty, then sends each event once as
 * lurl_track. It returns at once when tracking is disabled.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.base.common.prefs.PreferenceStore;

public final class LossReportTask implements Runnable {
    final EventReporter reporter;
    final Context context;

    public LossReportTask(EventReporter reporter, Context context) {
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public final void run() {
        EventReporter instance = this.reporter;
        if (PreferenceStore.isTrackingDisabled()) {
            return;
        }

        for (TrackEvent event : instance.lurlTracks) {
            event.resolveUrl();
        }

        if (instance.lurlTracks.size() > 0) {
            instance.schedule.lurlTracks = instance.lurlTracks;
            TrackScheduler.getInstance().enqueue(instance.schedule);
        }

        for (TrackEvent event : instance.lurlTracks) {
            instance.sendTrack(context, "lurl_track", event);
        }
    }
}
