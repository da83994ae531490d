// Stand-in for the ironSource ads SDK: a bidding rewarded request (instance id and bid payload).
package com.unity3d.ironsourceads.rewarded;

public class RewardedAdRequest {
    final String instanceId;
    final String adm;

    RewardedAdRequest(String instanceId, String adm) {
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

        public RewardedAdRequest build() { return new RewardedAdRequest(instanceId, adm); }
    }
}
