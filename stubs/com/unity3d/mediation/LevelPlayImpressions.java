// Stand-in for the LevelPlay SDK: sends an impression's data to an ad's own and the global listeners.
package com.unity3d.mediation;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public final class LevelPlayImpressions {
    private LevelPlayImpressions() {}

    public static void report(LevelPlayAdInfo info, LevelPlayImpressionDataListener own) {
        LevelPlayImpressionData data = new LevelPlayImpressionData(info.getAdNetwork(), info.getCreativeId(),
                info.getInstanceId(), info.getRevenue(), info.getPrecision());
        if (own != null) own.onImpressionSuccess(data);
        LevelPlay.notifyImpression(data);
    }
}
