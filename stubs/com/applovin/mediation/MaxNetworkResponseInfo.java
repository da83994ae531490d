// Stand-in for the AppLovin SDK: one network's answer within a load.
package com.applovin.mediation;

/**
 * Unlike the SDK's class, this stub keeps no error or latency for the response.
 */
public final class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final AdLoadState adLoadState;
    private final MaxMediatedNetworkInfo mediatedNetwork;

    public MaxNetworkResponseInfo(AdLoadState state, MaxMediatedNetworkInfo network) {
        adLoadState = state;
        mediatedNetwork = network;
    }

    public AdLoadState getAdLoadState() { return adLoadState; }
    public MaxMediatedNetworkInfo getMediatedNetwork() { return mediatedNetwork; }
}
