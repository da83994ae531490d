// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): rewarded video loaded from a bid token.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.content.Context;

public class MBBidRewardVideoHandler extends MBRewardVideoHandler {
    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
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
