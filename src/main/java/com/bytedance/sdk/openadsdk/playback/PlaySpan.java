package com.bytedance.sdk.openadsdk.playback;

/** A span of playback time, from start to end. */
public class PlaySpan {
    private final long start;
    private final long end;

    /**
     * Neither order nor sign is checked; an end before the start is kept as given.
     */
    public PlaySpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
