// Stand-in for the Audience Network SDK (com.facebook.ads): global ad settings.
package com.facebook.ads;

public final class AdSettings {
    private static boolean mixedAudience;

    private AdSettings() {
    }

    public static void setMixedAudience(boolean mixedAudience) {
        AdSettings.mixedAudience = mixedAudience;
    }

    public static boolean isMixedAudience() {
        return mixedAudience;
    }
}
