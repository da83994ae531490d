package com.cleversolutions.ads;

/** What an app is told about a shown ad. */
public interface AdStatusHandler {
    String getNetwork();

    double getCpm();

    int getPriceAccuracy();

    String getVersionInfo();

    String getIdentifier();

    String getCreativeIdentifier();

    AdType getAdType();

    int getImpressionDepth();

    double getLifetimeRevenue();
}
