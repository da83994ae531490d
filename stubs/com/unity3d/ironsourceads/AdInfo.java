// Stand-in for the ironSource ads SDK: the id of a loaded ad.
package com.unity3d.ironsourceads;

public class AdInfo {
    private final String adId;

    public AdInfo(String adId) { this.adId = adId; }

    public String getAdId() { return adId; }
}
