/*
 * Sends an EventReporter's click tracks. Each URL is resolved from the current params, the click
 * list is handed to the shared TrackScheduler for later resends, and each click is sent once now;
 * a disabled-tracking flag stops everything.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.base.common.prefs.PreferenceStore;

public final class ClickReportTask implements Runnable {
    final EventReporter reporter;
    final Context context;

    public ClickReportTask(EventReporter reporter, Context context) {
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public final void run() {
        EventReporter instance = this.reporter;
        if (PreferenceStore.isTrackingDisabled()) {
            return;
        }

        for (TrackEvent event : instance.clickTracks) {
            event.resolveUrl();
        }

        if (instance.clickTracks.size() > 0) {
            // The schedule gets the reporter's own list object, not a copy.
            instance.schedule.clickTracks = instance.clickTracks;
            TrackScheduler.getInstance().enqueue(instance.schedule);
        }

        for (TrackEvent event : instance.clickTracks) {
            instance.sendTrack(context, "click_track", event);
        }
    }
}
