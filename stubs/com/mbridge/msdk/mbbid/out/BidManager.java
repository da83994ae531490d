// Stand-in for the Mintegral SDK (com.mbridge.msdk.mbbid.out): client bids; a unit id "name:price" bids that price, others have no bid.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

import com.mbridge.msdk.mbbid.common.BidResponsedEx;
import com.mbridge.msdk.out.MBridgeSDKFactory;

public class BidManager {
    private final CommonBidRequestParams params;
    private BidListennning listener;

    public BidManager(CommonBidRequestParams params) {
        this.params = params;
    }

    /** The signal a server-side bidder is given. */
    public static String getBuyerUid(Context context) {
        return MBridgeSDKFactory.isInitialized() ? "mbridge-buyer" : null;
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    public void bid() {
        MBridgeSDKFactory.post(() -> {
            String unit = params.unitId == null ? "" : params.unitId;
            String error = MBridgeSDKFactory.loadError(unit, null, false);
            int split = unit.lastIndexOf(':');
            if (error == null && split < 0) error = "has no bid";
            if (listener == null) return;
            if (error != null) listener.onFailed(error);
            else listener.onSuccessed(new BidResponsedEx("token-" + unit, unit.substring(split + 1), "mbridge-" + unit));
        });
    }
}
