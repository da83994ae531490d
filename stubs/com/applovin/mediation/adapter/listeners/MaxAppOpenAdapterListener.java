// Stand-in for the AppLovin SDK: hears what an adapter's full-screen ad does.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAppOpenAdapterListener {
    void onAppOpenAdLoaded(Bundle extraInfo);
    void onAppOpenAdLoadFailed(MaxAdapterError error);
    void onAppOpenAdDisplayed(Bundle extraInfo);
    void onAppOpenAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);
    default void onAppOpenAdDisplayFailed(MaxAdapterError error) { onAppOpenAdDisplayFailed(error, null); }
    void onAppOpenAdClicked();
    void onAppOpenAdHidden();
}
