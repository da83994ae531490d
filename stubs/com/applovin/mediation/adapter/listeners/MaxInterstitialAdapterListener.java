// Stand-in for the AppLovin SDK: hears what an adapter's full-screen ad does.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxInterstitialAdapterListener {
    void onInterstitialAdLoaded(Bundle extraInfo);
    void onInterstitialAdLoadFailed(MaxAdapterError error);
    void onInterstitialAdDisplayed(Bundle extraInfo);
    void onInterstitialAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);
    default void onInterstitialAdDisplayFailed(MaxAdapterError error) { onInterstitialAdDisplayFailed(error, null); }
    void onInterstitialAdClicked();
    void onInterstitialAdHidden();
}
