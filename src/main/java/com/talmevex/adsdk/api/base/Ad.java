package com.talmevex.adsdk.api.base;

/**
 * A loaded ad of any format.
 */
public interface Ad {
    /**
     * Rewarded ads add an RwdAdListener overload; only that overload gets rewards.
     */
    void setAdListener(AdListener listener);

    void destroy();

    boolean hasExpired();

    String getCreativeId();

    /** The bid of a bidding placement, or null. */
    AdBid getBid();
}
