// Stand-in for the InMobi SDK: an interstitial for a placement id. It loads from a bid payload (an empty one is no
// fill) or from its own fill; a placement id of 0 or less is an invalid request. A show adds a plain full-screen
// view over the resumed activity, which a tap clicks, rewards and closes.
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private final PreloadManager preloadManager = new PreloadManager();
    private Map<String, String> extras;
    private AdMetaInfo info;
    private boolean fetched;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * The extras are stored but go with no request in this stub.
     */
    public void setExtras(Map<String, String> extras) { this.extras = extras; }

    public PreloadManager getPreloadManager() { return preloadManager; }

    public void load() { fill(1.0, false); }

    public void load(byte[] response) {
        if (response == null || response.length == 0) {
            fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"), false);
            return;
        }
        // Any non-empty payload fills with a bid of 1.0 whatever it holds, while the real SDK
        // renders the ad the payload carries.
        fill(1.0, false);
    }

    public boolean isReady() { return ready; }

    public void show() {
        Activity activity = resumedActivity();
        if (!ready || activity == null) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        listener.onAdWillDisplay(this);
        // The ad is laid over the activity's own content view rather than shown in an activity of
        // its own as in the real SDK.
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        // In the real SDK a click opens the landing page and leaves the ad open, and rewards come
        // only from rewarded placements; onUserLeftApplication is never called here.
        ad.setOnClickListener(v -> {
            content.removeView(ad);
            listener.onAdClicked(this, new HashMap<>());
            Map<Object, Object> reward = new HashMap<>();
            reward.put("reward", 1);
            listener.onRewardsUnlocked(this, reward);
            listener.onAdDismissed(this);
        });
        content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdDisplayed(this, info);
        listener.onAdImpression(this);
    }

    private void fill(double bid, boolean fetchOnly) {
        if (placementId <= 0) {
            fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id"),
                    fetchOnly);
            return;
        }
        main.post(() -> {
            info = new AdMetaInfo("crt-" + placementId, bid);
            fetched = true;
            if (fetchOnly) {
                listener.onAdFetchSuccessful(this, info);
            } else {
                ready = true;
                listener.onAdLoadSucceeded(this, info);
            }
        });
    }

    private void fail(InMobiAdRequestStatus status, boolean fetchOnly) {
        main.post(() -> {
            if (fetchOnly) listener.onAdFetchFailed(this, status);
            else listener.onAdLoadFailed(this, status);
        });
    }

    /** Fetches an ad first (preload) and makes it ready later (load). */
    public class PreloadManager {
        public void preload() { fill(1.0, true); }

        public void load() {
            if (!fetched) {
                fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE,
                        "Nothing preloaded"), false);
                return;
            }
            main.post(() -> {
                ready = true;
                listener.onAdLoadSucceeded(InMobiInterstitial.this, info);
            });
        }
    }

    /** The activity on screen whenever it came there: the one resumed in the process's activity thread, or null. */
    private static Activity resumedActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                Field activity = record.getClass().getDeclaredField("activity");
                paused.setAccessible(true);
                activity.setAccessible(true);
                if (!paused.getBoolean(record)) return (Activity) activity.get(record);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // No activity thread to ask: nothing is on screen.
        }
        return null;
    }
}
