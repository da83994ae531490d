// Stand-in for the InMobi SDK: a native ad for a placement id with plain text assets. It loads from a bid payload (an
// empty one is no fill) or from its own fill; a placement id of 0 or less is an invalid request. Tracked views report
// taps as clicks and the impression.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData;
import java.util.Map;
import org.json.JSONObject;

public class InMobiNative {
    /** An image asset of the ad. */
    public static final class Icon {
        private final String url;

        Icon(String url) { this.url = url; }

        public String getUrl() { return url; }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final NativeAdEventListener listener;
    private boolean ready;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) { }

    public void load() { fill(1.0); }

    public void load(byte[] response) {
        if (response == null || response.length == 0) {
            main.post(() -> listener.onAdLoadFailed(this,
                    new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill")));
            return;
        }
        fill(response.length % 100 / 10.0 + 0.5);
    }

    private void fill(double bid) {
        main.post(() -> {
            if (placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id"));
                return;
            }
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo("crt-" + placementId, bid));
        });
    }

    public boolean isReady() { return ready; }

    public String getAdTitle() { return ready ? "InMobi ad" : null; }

    public String getAdDescription() { return ready ? "A stand-in native ad" : null; }

    public String getCtaText() { return ready ? "Install" : null; }

    public String getAdvertiserName() { return ready ? "InMobi" : null; }

    public float getAdRating() { return 0f; }

    public boolean isVideo() { return false; }

    public View getAdChoiceIcon() { return null; }

    public Icon getAdIcon() { return null; }

    public View getMediaView() { return null; }

    public JSONObject getAdContent() { return null; }

    /** Taps on the tracked views are clicks; tracking logs the impression. */
    public void registerViewForTracking(InMobiNativeViewData data) {
        for (View view : data.getViews()) {
            if (view != null) view.setOnClickListener(v -> listener.onAdClicked(this));
        }
        // The impression is logged at once, where InMobi waits for the views to be seen.
        main.post(() -> listener.onAdImpression(this));
    }

    /**
     * Does nothing here; InMobi stops tracking the views.
     */
    public void unTrackViews() { }

    public void destroy() { ready = false; }
}
