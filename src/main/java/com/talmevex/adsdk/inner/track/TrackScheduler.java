/*
 * Singleton resend loop for TrackSchedule objects. enqueue adds a schedule to pendingTracks and,
 * if the static isRunning flag is off, first calls startFlushing, which cancels any queued
 * flushTask and posts it on TaskExecutor queue 1 after 20 seconds. Each flushTask run resends each
 * of a schedule's four track lists whose count passes canSend and whose policy interval has
 * elapsed. It drops schedules whose four lists are all exhausted, and it reposts itself after 20
 * seconds while any remain, otherwise clearing isRunning. Every send is passed whatever the public
 * context field holds.
 */
package com.talmevex.adsdk.inner.track;

import android.content.Context;

import com.talmevex.adsdk.base.common.h.TaskExecutor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TrackScheduler {
    /**
     * As a HashSet, this never adds a schedule equal to one already pending, and its iteration
     * order, which decides who sends first under the cap, is unspecified.
     */
    public final Set<TrackSchedule> pendingTracks = new HashSet<>();
    public final AtomicBoolean flushing = new AtomicBoolean(false);
    public Context context;
    public final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            int sentCount = 0;

            Iterator<TrackSchedule> iter = pendingTracks.iterator();
            while (iter.hasNext()) {
                TrackSchedule schedule = iter.next();
                Context ctx = TrackScheduler.this.context;

                // --- impl ---
                int implSent = 0;
                if (schedule.implTracks != null
                        && schedule.canSend(schedule.implCount)
                        && schedule.implTracks.size() != 0
                        && schedule.policy.isIntervalElapsed(schedule.implTime, System.currentTimeMillis())) {
                    // Time and count are updated before sending, so the next interval and canSend
                    // checks see this attempt.
                    schedule.implTime = System.currentTimeMillis();
                    schedule.implCount++;
                    for (TrackEvent e : schedule.implTracks) {
                        schedule.sendTrack(ctx, "impl_track", e);
                        implSent++;
                    }
                }

                // --- click ---
                int clickSent = 0;
                if (schedule.clickTracks != null
                        && schedule.canSend(schedule.clickCount)
                        && schedule.clickTracks.size() != 0
                        && schedule.policy.isIntervalElapsed(schedule.clickTime, System.currentTimeMillis())) {
                    schedule.clickTime = System.currentTimeMillis();
                    schedule.clickCount++;
                    for (TrackEvent e : schedule.clickTracks) {
                        schedule.sendTrack(ctx, "click_track", e);
                        clickSent++;
                    }
                    if (clickSent == 0 && schedule.clickCount > 0) {
                        schedule.clickCount--;
                    }
                }

                // --- nurl ---
                int nurlSent = 0;
                if (schedule.nurlTracks != null
                        && schedule.canSend(schedule.nurlCount)
                        && schedule.nurlTracks.size() != 0
                        && schedule.policy.isIntervalElapsed(schedule.nurlTime, System.currentTimeMillis())) {
                    schedule.nurlTime = System.currentTimeMillis();
                    schedule.nurlCount++;
                    for (TrackEvent e : schedule.nurlTracks) {
                        schedule.sendTrack(ctx, "nurl_track", e);
                        nurlSent++;
                    }
                    if (nurlSent == 0 && schedule.nurlCount > 0) {
                        schedule.nurlCount--;
                    }
                }

                // --- lurl ---
                int lurlSent = 0;
                if (schedule.lurlTracks != null
                        && schedule.canSend(schedule.lurlCount)
                        && schedule.lurlTracks.size() != 0
                        && schedule.policy.isIntervalElapsed(schedule.lurlTime, System.currentTimeMillis())) {
                    schedule.lurlTime = System.currentTimeMillis();
                    schedule.lurlCount++;
                    for (TrackEvent e : schedule.lurlTracks) {
                        schedule.sendTrack(ctx, "lurl_track", e);
                        lurlSent++;
                    }
                    if (lurlSent == 0 && schedule.lurlCount > 0) {
                        schedule.lurlCount--;
                    }
                }

                int totalSent = implSent + clickSent + nurlSent + lurlSent;

                // remove if exhausted
                if (schedule.isExhausted(schedule.implTracks, schedule.implCount)
                        && schedule.isExhausted(schedule.clickTracks, schedule.clickCount)
                        && schedule.isExhausted(schedule.nurlTracks, schedule.nurlCount)
                        && schedule.isExhausted(schedule.lurlTracks, schedule.lurlCount)) {
                    // Removed schedules skip the tally below, so their sends do not count toward
                    // the per-run cap.
                    iter.remove();
                    continue;
                }

                sentCount += totalSent;
                // The cap is checked only after a whole schedule, so a run can exceed 200. For
                // example, 190 sent plus a schedule sending 15 gives 205 before the break, and the
                // rest wait for the next run.
                if (sentCount > 200) {
                    break; // cap on tracks sent per run
                }
            }

            // Schedules left after a break, or not yet exhausted, keep the loop alive.
            if (pendingTracks.size() > 0) {
                // reschedule after 20s
                TaskExecutor.postDelayed(1, flushTask, 20_000L);
            } else {
                clearRunning();
            }
        }
    };

    /* ------------------ core methods ------------------ */

    static boolean clearRunning() {
        isRunning = false;
        return false;
    }

    final void startFlushing() {
        isRunning = true;
        // Cancelling first keeps a single flushTask queued, so calling this again restarts the
        // 20-second wait instead of adding a second loop.
        TaskExecutor.cancel(flushTask);
        TaskExecutor.postDelayed(1, flushTask, 20_000L);
    }

    public final void enqueue(TrackSchedule schedule) {
        // The flush is only posted with a 20-second delay, so the add that follows happens before
        // its first run.
        if (!isRunning) {
            startFlushing();
        }
        pendingTracks.add(schedule);
    }

    /* ------------------ singleton ------------------ */

    private static final TrackScheduler sharedInstance = new TrackScheduler();

    /**
     * Each of the four report tasks enqueues into this one instance, so all pending schedules
     * share one flush loop.
     */
    public static TrackScheduler getInstance() {
        return sharedInstance;
    }

    /* ------------------ static flag ------------------ */

    private static boolean isRunning;
}
