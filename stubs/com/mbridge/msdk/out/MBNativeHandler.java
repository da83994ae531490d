// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): loads one native campaign and reports clicks on registered views.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBNativeHandler implements BaseExtraInterfaceForHandler {
    final MBridgeIds ids;
    NativeListener.NativeAdListener listener;
    private boolean loaded;

    public MBNativeHandler(Map<String, Object> properties, Context context) {
        ids = new MBridgeIds(String.valueOf(properties.get("placement_id")), String.valueOf(properties.get("unit_id")));
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> map = new HashMap<>();
        map.put("placement_id", placementId);
        map.put("unit_id", unitId);
        return map;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void setExtraInfo(JSONObject extra) {
    }

    public void load() {
        load(null, false);
    }

    void load(String bid, boolean fromBid) {
        MBridgeSDKFactory.post(() -> {
            String error = MBridgeSDKFactory.loadError(ids.getUnitId(), bid, fromBid);
            if (listener == null) return;
            if (error != null) {
                listener.onAdLoadError(error);
                return;
            }
            // A fixed campaign with set texts and no image URLs, unlike the SDK, which fills
            // campaigns from its server.
            CampaignEx campaign = new CampaignEx();
            campaign.setAppName("Mintegral ad");
            campaign.setAppDesc("A stand-in native ad");
            campaign.setAdCall("Install");
            campaign.setRating(4.5);
            loaded = true;
            listener.onAdLoaded(Collections.singletonList(campaign), 0);
        });
    }

    public String getCreativeIdWithUnitId() {
        return loaded ? "mbridge-" + ids.getUnitId() : null;
    }

    /** Clicks on the views are reported; registering logs the impression. */
    public void registerView(View view, List<View> clickables, Campaign campaign) {
        NativeListener.NativeAdListener l = listener;
        if (clickables != null) {
            for (View v : clickables) v.setOnClickListener(c -> { if (l != null) l.onAdClick(campaign); });
        }
        if (l != null) MBridgeSDKFactory.post(() -> l.onLoggingImpression(1));
    }

    public void unregisterView(View view, List<View> clickables, Campaign campaign) {
        if (clickables != null) {
            for (View v : clickables) v.setOnClickListener(null);
        }
    }

    public void release() {
        listener = null;
    }
}
