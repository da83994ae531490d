package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdError;

/** An adapter whose network bids on the device: fetchAdBid answers the request with a MediationAdBid. */
public abstract class MediationRtbAdapter extends MediationAdapterBase {
    /** Set when the server turns client side bidding off for this network. */
    public boolean isClientRtbDisabled() {
        // Returns false, so client side bidding stays on unless a subclass says otherwise.
        return false;
    }

    /**
     * The base fails the request as a configuration error and returns no loader, so a bidding
     * adapter overrides this.
     */
    public MediationAdLoader fetchAdBid(MediationAdBidRequest request) {
        request.onFailure(new AdError(AdError.CONFIGURATION_ERROR, "Bidding not supported by " + getLogTag()));
        return null;
    }
}
