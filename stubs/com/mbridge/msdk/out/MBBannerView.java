// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): a banner view showing a plain text; its impression is logged when attached.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MBBannerView extends FrameLayout implements BaseExtraInterfaceForHandler {
    private MBridgeIds ids = new MBridgeIds("", "");
    private BannerAdListener listener;
    private boolean loaded;

    public MBBannerView(Context context) {
        super(context);
    }

    /**
     * Ignores the size, unlike the SDK, which lays the banner out at it.
     */
    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    /**
     * Does nothing here, unlike the SDK, which reloads the banner every this many seconds.
     */
    public void setRefreshTime(int seconds) {
    }

    public void setAllowShowCloseBtn(boolean allow) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setExtraInfo(JSONObject extra) {
    }

    public void load() {
        load(null, false);
    }

    public void loadFromBid(String bid) {
        load(bid, true);
    }

    private void load(String bid, boolean fromBid) {
        MBridgeSDKFactory.post(() -> {
            String error = MBridgeSDKFactory.loadError(ids.getUnitId(), bid, fromBid);
            if (listener == null) return;
            if (error != null) {
                listener.onLoadFailed(ids, error);
                return;
            }
            TextView text = new TextView(getContext());
            text.setText("Mintegral banner");
            text.setOnClickListener(v -> { if (listener != null) listener.onClick(ids); });
            removeAllViews();
            addView(text);
            loaded = true;
            listener.onLoadSuccessed(ids);
        });
    }

    public String getCreativeIdWithUnitId() {
        return loaded ? "mbridge-" + ids.getUnitId() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) listener.onLogImpression(ids);
    }

    public void release() {
        listener = null;
        removeAllViews();
    }
}
