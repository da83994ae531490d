package com.cleversolutions.ads;

import java.util.HashSet;
import java.util.Set;

/** The app's settings for every manager, read through CAS.settings. */
public final class AdsSettings {
    /**
     * Defaults: loading mode 2, refresh every 30 seconds, interstitial interval 0, sounds on.
     */
    private int loadingMode = 2;
    private boolean allowInterstitialAdsWhenVideoCostAreLower = true;
    private int bannerRefreshInterval = 30;
    private int interstitialInterval;
    private boolean mutedAdSounds;
    private Set<String> testDeviceIDs = new HashSet<>();

    public int getLoadingMode() { return loadingMode; }
    public void setLoadingMode(int mode) { loadingMode = mode; }
    public boolean getAllowInterstitialAdsWhenVideoCostAreLower() { return allowInterstitialAdsWhenVideoCostAreLower; }
    public void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow) { allowInterstitialAdsWhenVideoCostAreLower = allow; }
    /** Seconds a banner stays on screen before the next one loads; 0 turns refresh off. */
    public int getBannerRefreshInterval() { return bannerRefreshInterval; }
    /**
     * Negative seconds are clamped to 0.
     */
    public void setBannerRefreshInterval(int seconds) { bannerRefreshInterval = Math.max(0, seconds); }
    /** The least seconds between two interstitials; 0 takes the remote value. */
    public int getInterstitialInterval() { return interstitialInterval; }
    public void setInterstitialInterval(int seconds) { interstitialInterval = Math.max(0, seconds); }
    public boolean getMutedAdSounds() { return mutedAdSounds; }
    public void setMutedAdSounds(boolean muted) { mutedAdSounds = muted; }
    /**
     * Returns the live set, so ids added to it take effect directly.
     */
    public Set<String> getTestDeviceIDs() { return testDeviceIDs; }
    /**
     * A null becomes an empty set. A given set is kept without copying, so later changes to it
     * show through.
     */
    public void setTestDeviceIDs(Set<String> ids) { testDeviceIDs = ids == null ? new HashSet<>() : ids; }
}
