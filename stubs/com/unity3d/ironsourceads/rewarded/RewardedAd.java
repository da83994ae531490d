// Stand-in for the ironSource ads SDK: a loaded rewarded ad; show adds a plain full-screen view that a tap
// clicks and closes.
package com.unity3d.ironsourceads.rewarded;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;

public class RewardedAd {
    private final AdInfo adInfo;
    private RewardedAdListener listener;
    private boolean ready = true;

    RewardedAd(String adId) { adInfo = new AdInfo(adId); }

    public AdInfo getAdInfo() { return adInfo; }

    public boolean isReadyToShow() { return ready; }

    public void setListener(RewardedAdListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        if (!ready) {
            if (listener != null) listener.onRewardedAdFailedToShow(this, new IronSourceError(509, "No ads to show"));
            return;
        }
        ready = false;
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        // One tap clicks, rewards and dismisses at once in this stub, so the reward needs no
        // watched ad as it does in the ironSource SDK.
        ad.setOnClickListener(v -> {
            content.removeView(ad);
            if (listener != null) listener.onRewardedAdClicked(this);
            if (listener != null) listener.onUserEarnedReward(this);
            if (listener != null) listener.onRewardedAdDismissed(this);
        });
        content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onRewardedAdShown(this);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
