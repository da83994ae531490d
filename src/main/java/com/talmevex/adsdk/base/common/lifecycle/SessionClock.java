package com.talmevex.adsdk.base.common.lifecycle;

import android.os.SystemClock;

/**
 * Process-wide record of when the current foreground session began, in both elapsed and wall-clock
 * time.
 */
public final class SessionClock {

    public interface Observer {
    }

    /**
     * Current session start time, from system elapsed real time base.
     */
    long startElapsed;
    Observer observer;

    /**
     * Current session start time, from system wall-clock time base.
     */
    private long startWallClock;
    /**
     * Starts true; cleared when the last started Activity stops.
     */
    boolean foreground = true;

    private SessionClock() {
        reset();
    }

    private static final SessionClock INSTANCE = new SessionClock();

    public static SessionClock getInstance() {
        return INSTANCE;
    }

    /**
     * Records both time bases together so they describe the same instant.
     */
    final void reset() {
        startElapsed = SystemClock.elapsedRealtime();
        startWallClock = System.currentTimeMillis();
    }

}
