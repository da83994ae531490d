package com.velvovik.mediation.core;

/** Asks a bidding adapter for a bid. */
public interface MediationAdBidRequest extends MediationAdUnitRequest {
    /**
     * Hands the bid to the auction; a failure goes through onFailure instead.
     */
    void onSuccess(MediationAdBid bid);
}
