package com.velvovik.mediation.core;

/** A bid from a network: its content loads only when it wins. */
public interface MediationAdBid extends MediationAd, MediationAdLoader {
    /**
     * The network's bid payload for this auction.
     */
    String getBidResponse();

    /**
     * Called only once the bid has won; the result comes back through the content request.
     */
    void loadAdContent(MediationAdContentRequest request, double price, int network);

    /** Tells the network it lost: reason, the winner's price and the winner's network. */
    void noticeLoss(int reason, double price, int network);
}
