// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): a splash shown as a text in the given container; a tap skips it.
package com.mbridge.msdk.out;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class MBSplashHandler implements BaseExtraInterfaceForHandler {
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private String readyToken;

    /**
     * canSkip and countdownSeconds are ignored, so no skip button, countdown or onAdTick comes and
     * only a tap dismisses the splash, unlike the SDK, which closes it when the countdown ends.
     */
    public MBSplashHandler(String placementId, String unitId, boolean canSkip, int countdownSeconds) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) { loadListener = listener; }

    public void setSplashShowListener(MBSplashShowListener listener) { showListener = listener; }

    public void setOrientation(int orientation) { }

    public void setExtraInfo(JSONObject extra) { }

    public void preLoad() { load("", false); }

    public void preLoadByToken(String token) { load(token, true); }

    private void load(String token, boolean fromBid) {
        MBridgeSDKFactory.post(() -> {
            String error = MBridgeSDKFactory.loadError(ids.getUnitId(), token, fromBid);
            if (loadListener == null) return;
            if (error != null) {
                loadListener.onLoadFailed(ids, error, 1);
                return;
            }
            readyToken = token;
            loadListener.onLoadSuccessed(ids, 1);
        });
    }

    public boolean isReady(String token) {
        return readyToken != null && readyToken.equals(token);
    }

    public String getCreativeIdWithUnitId() {
        return readyToken != null ? "mbridge-" + ids.getUnitId() : null;
    }

    public void show(ViewGroup container, String token) {
        MBSplashShowListener l = showListener;
        if (!isReady(token)) {
            if (l != null) l.onShowFailed(ids, "EXCEPTION_NOT_READY");
            return;
        }
        readyToken = null;
        TextView view = new TextView(container.getContext());
        view.setText("Mintegral splash");
        view.setOnClickListener(v -> {
            container.removeView(view);
            if (l != null) l.onDismiss(ids, 1);
        });
        container.addView(view);
        if (l != null) l.onShowSuccessed(ids);
    }

    public void onDestroy() {
        loadListener = null;
        showListener = null;
    }
}
