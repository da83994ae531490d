// Stand-in for the AppLovin SDK: what an adapter's load and show are given (the line's placement, a bid).
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();
    String getBidResponse();
}
