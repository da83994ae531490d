// Stand-in for the AppLovin SDK: the networks a load went through.
package com.applovin.mediation;

import java.util.List;

public final class MaxAdWaterfallInfo {
    private final List<MaxNetworkResponseInfo> networkResponses;
    public MaxAdWaterfallInfo(List<MaxNetworkResponseInfo> responses) { networkResponses = responses; }
    public List<MaxNetworkResponseInfo> getNetworkResponses() { return networkResponses; }
}
