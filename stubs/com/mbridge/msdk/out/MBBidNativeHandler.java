// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): native campaign loaded from a bid token.
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

public class MBBidNativeHandler extends MBNativeHandler {
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        super(properties, context);
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        return MBNativeHandler.getNativeProperties(placementId, unitId);
    }

    public void bidLoad(String bid) {
        load(bid, true);
    }

    public void bidRelease() {
        release();
    }
}
