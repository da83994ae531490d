/*
 * Builds preset request options by type number. Types 1 to 3 load on start, auto-refresh and time
 * out after 2000 ms. Types 2 and 3 also preload, and type 3 uses level 4. Type 4 skips the cache
 * at level 1, and any other type keeps the field defaults.
 */
package com.talmevex.adsdk.inner.element;

public final class RequestPolicy {
    public static int counter;
    /**
     * Only types 1 and 2 read this value. After resetDefaultLevel, the next create(1) gets level
     * 1, and every create sets it back to 3.
     */
    public static int defaultLevel = 3;
    private static boolean enabled;
    public int level = 1;
    public boolean preload = false;
    public boolean autoRefresh = false;
    public boolean showOnLoad = false;
    public boolean clickable = false;
    public long timeoutMillis = -1;
    public boolean loadOnStart = false;
    public boolean skipCache = false;

    public static RequestPolicy create(int type) {
        RequestPolicy policy = new RequestPolicy();
        switch (type) {
            case 1:
                policy.loadOnStart = true;
                policy.autoRefresh = true;
                policy.timeoutMillis = 2000;
                policy.level = defaultLevel;
                break;
            case 2:
                policy.loadOnStart = true;
                policy.autoRefresh = true;
                policy.preload = true;
                policy.timeoutMillis = 2000;
                policy.level = defaultLevel;
                break;
            case 3:
                policy.loadOnStart = true;
                policy.autoRefresh = true;
                policy.preload = true;
                policy.timeoutMillis = 2000;
                policy.level = 4;
                break;
            case 4:
                policy.loadOnStart = false;
                policy.timeoutMillis = -1;
                policy.level = 1;
                policy.skipCache = true;
                break;
        }

        // The default level applies to a single policy only.
        defaultLevel = 3;
        return policy;
    }

    public static void resetDefaultLevel() {
        defaultLevel = 1;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static int getCounter() {
        return counter;
    }
}
