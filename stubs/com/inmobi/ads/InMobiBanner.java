// Stand-in for the InMobi SDK: a banner view for a placement id. It loads from a bid payload (an empty one is no fill)
// or from its own fill, or preloads and loads later; a placement id of 0 or less is an invalid request. It shows a
// plain text, logs its impression once attached and reports taps as clicks.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.inmobi.ads.listeners.BannerAdEventListener;
import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final PreloadManager preloadManager = new PreloadManager();
    private BannerAdEventListener listener;
    private AdMetaInfo info;
    private boolean loaded;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    /**
     * Ignored here; InMobi banners otherwise refresh on their own.
     */
    public void setEnableAutoRefresh(boolean enable) { }

    public void setAnimationType(AnimationType type) { }

    public void setListener(BannerAdEventListener listener) { this.listener = listener; }

    public void setExtras(Map<String, String> extras) { }

    public PreloadManager getPreloadManager() { return preloadManager; }

    public void load() { fill(1.0, false); }

    public void load(byte[] response) {
        if (response == null || response.length == 0) {
            fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"), false);
            return;
        }
        // Unlike InMobi, the bid comes from the payload length: 123 bytes give 23 / 10.0 + 0.5 =
        // 2.8.
        fill(response.length % 100 / 10.0 + 0.5, false);
    }

    private void fill(double bid, boolean fetchOnly) {
        if (placementId <= 0) {
            fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id"),
                    fetchOnly);
            return;
        }
        main.post(() -> {
            info = new AdMetaInfo("crt-" + placementId, bid);
            if (listener == null) return;
            if (fetchOnly) listener.onAdFetchSuccessful(this, info);
            else show();
        });
    }

    private void show() {
        TextView text = new TextView(getContext());
        text.setText("InMobi banner");
        text.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(this, new HashMap<>()); });
        removeAllViews();
        addView(text);
        loaded = true;
        listener.onAdLoadSucceeded(this, info);
        if (isAttachedToWindow()) listener.onAdImpression(this);
    }

    private void fail(InMobiAdRequestStatus status, boolean fetchOnly) {
        main.post(() -> {
            if (listener == null) return;
            if (fetchOnly) listener.onAdFetchFailed(this, status);
            else listener.onAdLoadFailed(this, status);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) listener.onAdImpression(this);
    }

    /** Fetches an ad first (preload) and shows it later (load). */
    public class PreloadManager {
        public void preload() { fill(1.0, true); }

        public void load() {
            if (info == null) {
                fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE,
                        "Nothing preloaded"), false);
                return;
            }
            main.post(() -> { if (listener != null) show(); });
        }
    }
}
