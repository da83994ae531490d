// Stand-in for the Mintegral SDK (com.mbridge.msdk.newinterstitial.out): interstitial loaded from a bid token.
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;

public class MBBidNewInterstitialHandler extends MBNewInterstitialHandler {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public void loadFromBid(String bid) {
        load(bid, true);
    }

    public boolean isBidReady() {
        return isReady();
    }

    public void showFromBid() {
        show();
    }

    public void showFromBid(Activity activity) {
        show(activity);
    }
}
