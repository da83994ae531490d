// Stand-in for the InMobi SDK: an interstitial for a placement id. It loads from a bid payload (an empty one is no
// fill) or from its own fill; a placement id of 0 or less is an invalid request. A show adds a plain full-screen
// view over the current activity, which a tap clicks, rewards and closes.
package com.inmobi.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Activity currentActivity;
    private static boolean tracking;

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
        Context app = context.getApplicationContext();
        if (!tracking && app instanceof Application) {
            tracking = true;
            ((Application) app).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    public void setExtras(Map<String, String> extras) { this.extras = extras; }

    public PreloadManager getPreloadManager() { return preloadManager; }

    public void load() { fill(1.0, false); }

    public void load(byte[] response) {
        if (response == null || response.length == 0) {
            fail(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"), false);
            return;
        }
        fill(1.0, false);
    }

    public boolean isReady() { return ready; }

    public void show() {
        Activity activity = currentActivity;
        if (!ready || activity == null) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        listener.onAdWillDisplay(this);
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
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

    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) currentActivity = null;
        }
    }
}
