// Stand-in for the LevelPlay SDK: a custom network's banner, created by the host by class name.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseBanner<T extends BaseAdapter> {
    public BaseBanner(NetworkSettings settings) {}

    public abstract void loadAd(AdData data, Activity activity, ISBannerSize size, BannerAdListener listener);

    public abstract void destroyAd(AdData data);
}
