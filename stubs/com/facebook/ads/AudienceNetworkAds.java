// Stand-in for the Audience Network SDK (com.facebook.ads): SDK start; any context initializes it.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    static Context context;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        AudienceNetworkAds.context = context.getApplicationContext();
        StandIn.track(context);
    }

    public static boolean isInitialized(Context context) {
        return AudienceNetworkAds.context != null;
    }
}
