// Stand-in for the ironSource ads SDK: a loaded interstitial ad; show adds a plain full-screen view that a tap
// clicks and closes.
package com.unity3d.ironsourceads.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;

public class InterstitialAd {
    private final AdInfo adInfo;
    private InterstitialAdListener listener;
    private boolean ready = true;

    InterstitialAd(String adId) { adInfo = new AdInfo(adId); }

    public AdInfo getAdInfo() { return adInfo; }

    public boolean isReadyToShow() { return ready; }

    public void setListener(InterstitialAdListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        if (!ready) {
            if (listener != null) listener.onInterstitialAdFailedToShow(this, new IronSourceError(509, "No ads to show"));
            return;
        }
        ready = false;
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        // In this stub a single tap both clicks and dismisses a plain view laid over the
        // activity's content, unlike the SDK's own full-screen ad.
        ad.setOnClickListener(v -> {
            content.removeView(ad);
            if (listener != null) listener.onInterstitialAdClicked(this);
            
            if (listener != null) listener.onInterstitialAdDismissed(this);
        });
        content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onInterstitialAdShown(this);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
