package com.velvovik.mediation;

/** The user's privacy answers as the networks need them; null where unknown. */
public interface MediationUserPrivacy {
    /** The user's consent for the network, or null when not asked. */
    Boolean hasConsent(int network);

    /** The user opted out of the sale of data under US privacy laws. */
    Boolean isOptOutSaleUS();

    /** isOptOutSaleUS as asked for one network. */
    default Boolean isOptOutSale(int network) {
        // By default every network gets the same US answer. Override this to answer per network.
        return isOptOutSaleUS();
    }

    /** The app is for children (COPPA). */
    Boolean isAppliesCOPPA();

    /** isAppliesCOPPA as asked for one network. */
    default Boolean isAppliesCOPPA(int network) {
        // By default every network gets the same COPPA answer.
        return isAppliesCOPPA();
    }

    /**
     * A plain boolean, unlike the answers above, so it is never null.
     */
    boolean isAppliesGDPR();

    boolean isAppliesUSPrivacy();

    /** "ccpa" or another US standard the user is under, or null. */
    String getUsPrivacyStandard();
}
