// Stand-in for the AppLovin SDK: holds the listener (a_3) of a native ad's tracked view.
package com.applovin.impl.mediation.ads;

import com.applovin.impl.h3;

public final class a_2 {
    private a_2() {}

    public interface a_3 {
        void onNativeAdImpression(h3 ad);
        void onNativeAdClick(h3 ad);
    }
}
