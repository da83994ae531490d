// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): rewarded video shown in a Dialog; closing it completes the video.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class MBRewardVideoHandler implements BaseExtraInterfaceForHandler {
    final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void setExtraInfo(JSONObject extra) {
    }

    /**
     * Ignored here, unlike the SDK, which mutes the video by this flag.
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
                listener.onVideoLoadFail(ids, error);
                return;
            }
            ready = true;
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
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
        RewardVideoListener l = listener;
        // Any dismissal counts as a completed view here, unlike the SDK, whose RewardInfo tells
        // whether the video was watched through.
        if (!ready || !MBridgeSDKFactory.showDialog(activity,
                () -> { if (l != null) l.onVideoAdClicked(ids); },
                () -> { if (l != null) { l.onVideoComplete(ids); l.onAdClose(ids, new RewardInfo(true)); } })) {
            if (l != null) l.onShowFail(ids, ready ? "No activity to show" : "EXCEPTION_NOT_READY");
            return;
        }
        ready = false;
        if (l != null) l.onAdShow(ids);
    }
}
