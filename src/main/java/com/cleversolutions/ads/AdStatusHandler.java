package com.cleversolutions.ads;

/** What an app is told about a shown ad. */
public interface AdStatusHandler {
    /**
     * Getters only; an app reads the ad through these and cannot change it.
     */
    String getNetwork();

    double getCpm();

    int getPriceAccuracy();

    String getVersionInfo();

    String getIdentifier();

    String getCreativeIdentifier();

    AdType getAdType();

    int getImpressionDepth();

    double getLifetimeRevenue();

    /** The price of a thousand impressions in dollars. */
    double getCostPerMille();

    /** The revenue of all impressions of this session in dollars. */
    double getRevenueTotal();
}
