// Stand-in for the LevelPlay SDK: a custom network's rewarded ad, created by the host by class name.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;
import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseRewardedVideo<T extends BaseAdapter> {
    public BaseRewardedVideo(NetworkSettings settings) {}

    public abstract boolean isAdAvailable(AdData data);

    public abstract void loadAd(AdData data, Context context, RewardedVideoAdListener listener);

    public abstract void showAd(AdData data, Activity activity, RewardedVideoAdListener listener);

    public abstract void destroyAd(AdData data);
}
