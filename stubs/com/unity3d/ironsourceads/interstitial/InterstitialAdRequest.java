// Stand-in for the ironSource ads SDK: a bidding interstitial request (instance id and bid payload).
package com.unity3d.ironsourceads.interstitial;

public class InterstitialAdRequest {
    final String instanceId;
    final String adm;

    InterstitialAdRequest(String instanceId, String adm) {
        this.instanceId = instanceId;
        this.adm = adm;
    }

    public static class Builder {
        private final String instanceId;
        private final String adm;

        public Builder(String instanceId, String adm) {
            this.instanceId = instanceId;
            this.adm = adm;
        }

        public InterstitialAdRequest build() { return new InterstitialAdRequest(instanceId, adm); }
    }
}
