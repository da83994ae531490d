// Stand-in for the LevelPlay SDK: the show callbacks shared by interstitial and rewarded adapter listeners.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import java.util.Map;

public interface AdapterAdShowListener extends AdapterAdListener {
    void onAdLoadSuccess();
    void onAdLoadSuccess(Map<String, Object> extraData);
    void onAdOpened();
    void onAdShowSuccess();
    void onAdShowFailed(int code, String message);
    void onAdClicked();
    void onAdClosed();
}
