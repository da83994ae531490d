// Stand-in for the ironSource SDK: demand-only ads by instance id. A load fills any non-empty instance id
// (an empty one fails with 509, no fill); a show adds a plain full-screen view that a tap clicks and closes.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewarded = ConcurrentHashMap.newKeySet();
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;

    private IronSource() {}

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        ContextProvider.getInstance().updateActivity(activity);
        main.post(() -> {
            if (instanceId == null || instanceId.isEmpty()) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                readyInterstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        ContextProvider.getInstance().updateActivity(activity);
        main.post(() -> {
            if (instanceId == null || instanceId.isEmpty()) {
                rewardedListener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                readyRewarded.add(instanceId);
                rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (!readyInterstitials.remove(instanceId)) {
            listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
            return;
        }
        show(() -> listener.onInterstitialAdClicked(instanceId), () -> listener.onInterstitialAdClosed(instanceId));
        listener.onInterstitialAdOpened(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedListener;
        if (!readyRewarded.remove(instanceId)) {
            listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
            return;
        }
        // Rewarded runs inside the close callback, so here a reward comes only with the closing
        // tap, whereas the SDK rewards a watched video whether or not it was clicked.
        show(() -> listener.onRewardedVideoAdClicked(instanceId), () -> {
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
        listener.onRewardedVideoAdOpened(instanceId);
    }

    /**
     * Each ad here is a TextView reading "Ad" over the current activity's content view, not the
     * SDK's own full-screen ad; one tap removes it and runs the click and then the close callback,
     * so no ad closes unclicked.
     */
    private static void show(Runnable onClick, Runnable onClose) {
        Activity activity = ContextProvider.getInstance().getCurrentActiveActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setOnClickListener(v -> {
            content.removeView(ad);
            onClick.run();
            onClose.run();
        });
        content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
