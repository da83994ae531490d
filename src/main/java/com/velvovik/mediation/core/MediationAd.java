package com.velvovik.mediation.core;

import com.velvovik.mediation.api.MediationAdListener;

/** An ad loaded by an adapter, with what is known of its source and price. */
public interface MediationAd {
    String getSourceName();

    int getSourceId();

    void setSourceId(int sourceId);

    String getUnitId();

    void setUnitId(String unitId);

    String getCreativeId();

    void setCreativeId(String creativeId);

    /** The price of a thousand impressions in dollars. */
    double getCostPerMille();

    /**
     * In dollars per thousand impressions; e.g. 2.0 means each impression earns 0.002.
     */
    void setCostPerMille(double cpm);

    /** 0 unknown, 1 precise, 2 floor, 3 estimated. */
    int getRevenuePrecision();

    /**
     * Takes the codes listed at getRevenuePrecision.
     */
    void setRevenuePrecision(int precision);

    MediationParameters getExtras();

    void setExtras(MediationParameters extras);

    MediationAdListener getListener();

    void setListener(MediationAdListener listener);

    boolean isExpired();

    void destroy();
}
