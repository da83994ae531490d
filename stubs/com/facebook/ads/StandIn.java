// Stand-in for the Audience Network SDK (com.facebook.ads): shared load and show behaviour of the stand-in ads.
package com.facebook.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

final class StandIn {
    private static Activity resumed;
    private static Application tracked;

    private StandIn() {
    }

    /** Keeps the resumed activity, where full-screen ads show. */
    static synchronized void track(Context context) {
        if (!(context.getApplicationContext() instanceof Application) || context.getApplicationContext() == tracked) return;
        tracked = (Application) context.getApplicationContext();
        tracked.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity a) { resumed = a; }
                    public void onActivityPaused(Activity a) { if (resumed == a) resumed = null; }
                    public void onActivityCreated(Activity a, Bundle b) { }
                    public void onActivityStarted(Activity a) { }
                    public void onActivityStopped(Activity a) { }
                    public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                    public void onActivityDestroyed(Activity a) { }
                });
    }

    /** Loads on the main thread: an empty placement fails as invalid, one containing "nofill" with no fill. */
    static void load(Ad ad, Ad.LoadAdConfig config, Runnable onLoaded) {
        // No request is made: the result depends only on initialization and the placement text,
        // whereas Audience Network fetches the ad over the network.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = config.listener;
            String id = ad.getPlacementId();
            if (AudienceNetworkAds.context == null) {
                if (l != null) l.onError(ad, new AdError(AdError.INTERNAL_ERROR_CODE, "SDK not initialized"));
            } else if (id == null || id.isEmpty()) {
                if (l != null) l.onError(ad, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement"));
            } else if (id.contains("nofill")) {
                if (l != null) l.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
            } else {
                onLoaded.run();
                if (l != null) l.onAdLoaded(ad);
            }
        });
    }

    /** Shows a Dialog over the resumed activity; false when there is none. */
    static boolean show(String text, Runnable onClick, Runnable onDismiss) {
        Activity activity = resumed;
        if (activity == null) return false;
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setOnClickListener(v -> onClick.run());
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
        return true;
    }
}
