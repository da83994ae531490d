// Stand-in for the LevelPlay SDK: a network's rewarded adapter with bidding; the host hands it the network adapter.
package com.unity3d.mediation.adapters.levelplay;

import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.bidding.BiddingDataCallback;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class LevelPlayBaseRewardedVideo<T extends BaseAdapter> extends BaseRewardedVideo<T> {
    private T networkAdapter;

    public LevelPlayBaseRewardedVideo(NetworkSettings settings) { super(settings); }

    public T getNetworkAdapter() { return networkAdapter; }

    public void setNetworkAdapter(T networkAdapter) { this.networkAdapter = networkAdapter; }

    public abstract void collectBiddingData(AdData adData, Context context, BiddingDataCallback callback);
}
