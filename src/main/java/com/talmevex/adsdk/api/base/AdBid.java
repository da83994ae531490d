package com.talmevex.adsdk.api.base;

/**
 * The bid behind a bidding ad; the auction outcome is reported back through it.
 */
public interface AdBid {
    String getBidId();

    void notifyWin(Double secondPrice, String secondBidder);

    void notifyLoss(Double winPrice, String winBidder, int reason);

    /**
     * A primitive, so it is never null, unlike the boxed prices passed to notifyWin and
     * notifyLoss.
     */
    double getBiddingPrice();
}
