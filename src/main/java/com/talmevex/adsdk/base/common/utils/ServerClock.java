package com.talmevex.adsdk.base.common.utils;

import java.util.concurrent.TimeUnit;

/**
 * The server's clock as last reported in a response, and the time units the SDK reckons in.
 */
public final class ServerClock {
    /** Unit of the stored advertising ids' lifetime. */
    public static final TimeUnit INTERVAL = TimeUnit.DAYS;
    /** Unit of the advertising-id service bind timeout. */
    public static final TimeUnit INSTANCE = TimeUnit.SECONDS;

    /**
     * Zero until the first server timestamp arrives, so now() is the local clock until then.
     */
    private static volatile long offset;

    private ServerClock() {
    }

    /** Keeps the difference to the local clock; 0 (no timestamp) keeps the last one. */
    public static void setServerTime(long serverTime) {
        if (serverTime > 0) {
            // For example, server 1000500 and local 1000000 give an offset of 500, so now() runs
            // 500 ms ahead of the device.
            offset = serverTime - System.currentTimeMillis();
        }
    }

    public static long now() {
        return System.currentTimeMillis() + offset;
    }
}
