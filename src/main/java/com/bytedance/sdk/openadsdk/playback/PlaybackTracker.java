package com.bytedance.sdk.openadsdk.playback;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks playback state together with the stall spans recorded during playback, so that the
 * remaining playback time can be computed without the stalled time.
 */
public class PlaybackTracker {
    public static int STATE_STALLED = 2;
    public static int STATE_PAUSED = 3;
    public static int STATE_PLAYING = 1;
    public static int STATE_IDLE = -1;
    /**
     * Left at its default of 0, so it differs from every other state and from idle.
     */
    public static int STATE_SEEKING;

    private int state = STATE_IDLE;
    private long position = 0;
    private long limit = 0;

    private final List<PlaySpan> spans = new ArrayList<>();
    private long pendingTime = 0;

    public void resumePlayback(long pos) {
        // Only a stalled tracker can resume; the idle check is covered by the second test. The
        // stall start and this position become one recorded span.
        if (state == STATE_IDLE || state != STATE_STALLED) return;
        state = STATE_PLAYING;
        spans.add(new PlaySpan(pendingTime, pos));
        // Clearing the pending stall lets calcRemaining fall back to the pause position or
        // overAllLimit.
        pendingTime = 0;
    }

    /**
     * Ignored while idle, already stalled or paused.
     *
     * @param pos the position on which the player stalls at
     */
    public void onStall(long pos) {
        if (state == STATE_IDLE || state == STATE_STALLED || state == STATE_PAUSED) return;
        state = STATE_STALLED;
        pendingTime = pos;
    }

    public int getState() {
        return state;
    }

    /**
     * Computes the time left from {@code now} (or the seek position, if later) up to the
     * pending stall, the pause position or {@code overAllLimit}, minus the recorded stall time.
     *
     * @param now          the current time
     * @param overAllLimit the end used when neither a stall nor a pause is pending
     * @return the remaining time, or 0 when already past the stall or pause position
     */
    public long calcRemaining(long now, long overAllLimit) {
        // A limit of 0 means no pause has been recorded.
        if (limit != 0 && now > limit)
            return 0L;
        // sum up the recorded stall time after `now`
        int remaining = 0;
        for (PlaySpan ts : spans) {
            if (ts.getEnd() <= now) continue;
            // Spans starting after now count whole; a span containing now counts from now.
            // Example: now 5, span 3..9 adds 4.
            remaining += now < ts.getStart() ? ts.getEnd() - ts.getStart() : ts.getEnd() - now;
        }
        // measure from the later of `now` and the seek position
        if (position < now) {
            if (pendingTime != 0) {
                // A pendingTime of 0 means no stall is pending.
                return pendingTime <= now ? 0 : pendingTime - now - remaining;
            }
            if (limit != 0) return limit - now - remaining;
            return overAllLimit - now - remaining;
        } else {
            if (pendingTime != 0) {
                return pendingTime <= position ? 0 : pendingTime - position - remaining;
            }
            if (limit != 0) return limit - position - remaining;
            return overAllLimit - position - remaining;
        }
    }

    public void seekTo(long pos) {
        // Seeking is allowed from any state, including idle, and takes the tracker out of idle.
        state = STATE_SEEKING;
        position = pos;
    }

    public void onPause(long pos) {
        if (state == STATE_IDLE || state == STATE_PAUSED) return;
        state = STATE_PAUSED;
        limit = pos;
    }
}
