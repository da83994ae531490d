package com.talmevex.adsdk.base.common.utils;

import java.util.concurrent.TimeUnit;

/**
 * The time units the SDK's timers are set in.
 */
public final class TimeUtils {
    /**
     * The unit in which the SDK's timer values are given.
     */
    public static final TimeUnit SECONDS = TimeUnit.SECONDS;

    private TimeUtils() {
    }
}
