// Stand-in for the AppLovin SDK: a rewarded ad of an ad unit.
package com.applovin.impl.mediation.ads;

import android.content.Context;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAdFormat;

public class MaxRewardedAdImpl extends MaxFullscreenAdImpl {
    public MaxRewardedAdImpl(String adUnitId, MaxAdFormat format, a activityProvider, String label, l core, Context context) {
        super(adUnitId, format, activityProvider, label, core, context);
    }
}
