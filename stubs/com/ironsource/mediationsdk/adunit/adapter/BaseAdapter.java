// Stand-in for the LevelPlay SDK: a custom network's adapter entry, created by the host by class name.
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.unity3d.mediation.LevelPlay;

public abstract class BaseAdapter {
    public abstract void init(AdData data, Context context, NetworkInitializationListener listener);

    public abstract String getAdapterVersion();

    public abstract String getNetworkSDKVersion();

    public boolean isUsingActivityBeforeImpression(LevelPlay.AdFormat format) { return true; }
}
