// Stand-in for the Mintegral SDK (com.mbridge.msdk.newinterstitial.out): interstitial shown in a Dialog.
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;

import com.mbridge.msdk.out.BaseExtraInterfaceForHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardInfo;

import org.json.JSONObject;

public class MBNewInterstitialHandler implements BaseExtraInterfaceForHandler {
    final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void setExtraInfo(JSONObject extra) {
    }

    /**
     * The mute argument is ignored in this stub; in the Mintegral SDK it sets whether the
     * interstitial video starts muted.
     */
    public void playVideoMute(int mute) {
    }

    public void load() {
        load(null, false);
    }

    void load(String bid, boolean fromBid) {
        MBridgeSDKFactory.post(() -> {
            String error = MBridgeSDKFactory.loadError(ids.getUnitId(), bid, fromBid);
            if (listener == null) return;
            if (error != null) {
                listener.onResourceLoadFail(ids, error);
                return;
            }
            ready = true;
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public String getCreativeIdWithUnitId() {
        return ready ? "mbridge-" + ids.getUnitId() : null;
    }

    public void show() {
        show(null);
    }

    public void show(Activity activity) {
        NewInterstitialListener l = listener;
        if (!ready || !MBridgeSDKFactory.showDialog(activity,
                () -> { if (l != null) l.onAdClicked(ids); },
                () -> { if (l != null) l.onAdClose(ids, new RewardInfo(false)); })) {
            if (l != null) l.onShowFail(ids, ready ? "No activity to show" : "EXCEPTION_NOT_READY");
            return;
        }
        ready = false;
        if (l != null) l.onAdShow(ids);
    }
}
