// Stand-in for the LevelPlay SDK: its global settings (impression listeners, dynamic user id).
package com.unity3d.mediation;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import java.util.concurrent.CopyOnWriteArraySet;

public final class LevelPlay {
    public enum AdFormat { BANNER, INTERSTITIAL, REWARDED }

    private static final CopyOnWriteArraySet<LevelPlayImpressionDataListener> impressionListeners =
            new CopyOnWriteArraySet<>();
    private static volatile String dynamicUserId;

    private LevelPlay() {}

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    public static void setDynamicUserId(String userId) { dynamicUserId = userId; }

    public static String getDynamicUserId() { return dynamicUserId; }

    static void notifyImpression(LevelPlayImpressionData data) {
        for (LevelPlayImpressionDataListener listener : impressionListeners) listener.onImpressionSuccess(data);
    }
}
