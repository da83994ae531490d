// Stand-in for the LevelPlay SDK: what a rewarded network adapter reports to the host.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface RewardedVideoAdListener extends AdapterAdShowListener {
    void onAdRewarded();
}
