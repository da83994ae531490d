package com.velvovik.mediation;

/** The user's privacy answers as the networks need them. */
public interface MediationUserPrivacy {
    /** The consent for the network, or null when unknown. */
    Boolean hasConsent(int network);

    /** Opted out of sale under US privacy, or null when unknown. */
    Boolean isOptOutSale(int network);

    Boolean isAppliesCOPPA(int network);
}
