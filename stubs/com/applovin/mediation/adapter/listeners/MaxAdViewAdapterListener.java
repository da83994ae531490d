// Stand-in for the AppLovin SDK: hears what an adapter's banner view does.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import android.view.View;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View view, Bundle extraInfo);
    void onAdViewAdLoadFailed(MaxAdapterError error);
    void onAdViewAdDisplayed();
    void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);
    void onAdViewAdClicked();
}
