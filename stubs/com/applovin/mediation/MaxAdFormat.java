// Stand-in for the AppLovin SDK: the ad formats and their labels.
package com.applovin.mediation;

/**
 * An enum in this stub; the SDK's MaxAdFormat is a class with static instances.
 */
public enum MaxAdFormat {
    APP_OPEN("APPOPEN"), INTERSTITIAL("INTER"), REWARDED("REWARDED"), REWARDED_INTERSTITIAL("REWARDED_INTER"),
    BANNER("BANNER"), LEADER("LEADER"), MREC("MREC"), NATIVE("NATIVE");

    private final String label;

    MaxAdFormat(String label) { this.label = label; }

    public String getLabel() { return label; }

    public boolean isAdViewAd() { return this == BANNER || this == LEADER || this == MREC; }
}
