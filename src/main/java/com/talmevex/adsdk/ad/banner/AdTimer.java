/*
 * Records SystemClock.elapsedRealtime stamps for each ad at numbered phases, keyed by the ad
 * object itself. Each mark method writes one slot of that ad's array, creating the array on first
 * use. A later mark for the same phase overwrites the earlier one. clear drops the ad's entry.
 * getRenderDuration subtracts two stored slots.
 */
package com.talmevex.adsdk.ad.banner;

import android.os.SystemClock;

import com.talmevex.adsdk.api.base.Ad;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ad timestamp tracker.
 */
public final class AdTimer {

    /**
     * Weak keys let an ad that is no longer referenced elsewhere lose its entry even if clear is
     * never called.
     */
    private static final Map<TimedAd, Timestamps> timestamps = new WeakHashMap<>();

    // Phase 0
    public static <T extends Ad> void markStart(TimedAd ad) {
        setTime(ad, 0);
    }

    private static <T extends Ad> void setTime(TimedAd ad, int phase) {
        // elapsedRealtime is monotonic, so differences between phases are not affected by
        // wall-clock changes.
        getTimes(ad).values[phase] = SystemClock.elapsedRealtime();
    }

    // Phase 1
    public static <T extends Ad> void markLoaded(TimedAd ad) {
        setTime(ad, 1);
    }

    // Phase 2
    public static <T extends Ad> void markReady(TimedAd ad) {
        setTime(ad, 2);
    }

    // Phase 3
    public static <T extends Ad> void markShown(TimedAd ad) {
        setTime(ad, 3);
    }

    // Phase 4
    public static <T extends Ad> void markViewable(TimedAd ad) {
        setTime(ad, 4);
    }

    // Phase 5
    public static <T extends Ad> void markClicked(TimedAd ad) {
        setTime(ad, 5);
    }

    // Phase 6
    public static <T extends Ad> void markFinished(TimedAd ad) {
        setTime(ad, 6);
    }

    public static <T extends Ad> void clear(TimedAd ad) {
        timestamps.remove(ad);
    }

    /**
     * Time between phase 4 and phase 6.
     */
    public static <T extends Ad> long getRenderDuration(TimedAd ad) {
        Timestamps times = getTimes(ad);
        // A phase that was never marked reads as 0; with phase 4 at 1000 and phase 6 at 1250 the
        // result is 250.
        return times.values[6] - times.values[4];
    }

    private static <T extends Ad> Timestamps getTimes(TimedAd ad) {
        Timestamps times = timestamps.get(ad);
        // The entry is created lazily, so calling getRenderDuration also creates an entry for the
        // ad.
        if (times == null) {
            times = new Timestamps();
            timestamps.put(ad, times);
        }
        return times;
    }

    static final class Timestamps {
        // Timestamps indexed by phase
        final long[] values = new long[9];
    }

    /**
     * Marker interface for ads that can be timed.
     */
    public interface TimedAd {
    }
}
