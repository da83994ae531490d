// Stand-in for the LevelPlay SDK: what an interstitial network adapter reports to the host.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface InterstitialAdListener extends AdapterAdShowListener {
}
