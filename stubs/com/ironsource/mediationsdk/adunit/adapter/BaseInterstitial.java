// Stand-in for the LevelPlay SDK: a custom network's interstitial, created by the host by class name.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;
import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseInterstitial<T extends BaseAdapter> {
    public BaseInterstitial(NetworkSettings settings) {}

    public abstract boolean isAdAvailable(AdData data);

    public abstract void loadAd(AdData data, Context context, InterstitialAdListener listener);

    public abstract void showAd(AdData data, Activity activity, InterstitialAdListener listener);

    public abstract void destroyAd(AdData data);
}
