/*
 * Turns the share of free JVM heap into a scaling factor, using separate factors for delete and
 * non-delete use.
 */
package com.bytedance.appevent.db;

public class MemoryUtil {

    /**
     * Below 30 percent free, the factor is 0.1 for delete and 2 otherwise. Below 60 percent, it is
     * 0.5 or 1.5. At 60 percent or more, or when the free share cannot be computed, it is 1.
     */
    public static float getMemoryFactor(boolean delete) {
        int free = getFreeMemoryPercent();
        if (free < 0) {
            return 1f;
        }

        if (free < 30) {
            return delete ? 0.1f : 2f;
        }

        if (free < 60) {
            return delete ? 0.5f : 1.5f;
        }

        return 1f;
    }

    public static int getFreeMemoryPercent() {
        long max = Runtime.getRuntime().maxMemory();
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        if (max == 0) {
            return -1;
        }
        // For example, max = 100 MB and used = 75 MB gives 100 - 75 = 25 percent free, which falls
        // in the lowest band.
        return 100 - (int) (used * 100.0f / max);
    }
}
