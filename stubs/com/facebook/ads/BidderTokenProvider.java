// Stand-in for the Audience Network SDK (com.facebook.ads): the bidder token a server-side bidder is given.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    /** Null before the SDK is started. */
    public static String getBidderToken(Context context) {
        // A fixed string here; the real provider returns a generated token.
        return AudienceNetworkAds.context == null ? null : "fan-bidder-token";
    }
}
