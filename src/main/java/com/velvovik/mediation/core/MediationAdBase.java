package com.velvovik.mediation.core;

import android.view.View;
import com.cleversolutions.ads.AdNetwork;
import com.velvovik.mediation.api.MediationAdListener;

/** The base of the adapters' ads: holds the fields of MediationAd. */
public abstract class MediationAdBase implements MediationAd {
    /** 33 until set: the unit that loaded the ad gives its source. */
    private int sourceId = 33;
    private String sourceName;
    /**
     * Never null, because setUnitId turns null into "".
     */
    private String unitId = "";
    private String creativeId;
    private double costPerMille;
    private int revenuePrecision;
    private MediationParameters extras;
    private MediationAdListener listener;
    private MediationAd information;
    private boolean destroyed;

    /** Set when the ad's impression is tracked by the SDK instead of the network. */
    public boolean internalImpressionTracker;

    @Override
    public String getSourceName() {
        // A name set explicitly wins over one derived from sourceId.
        if (sourceName != null) return sourceName;
        // While sourceId is still 33, the class's simple name is shown instead of a network name.
        return sourceId == 33 ? getClass().getSimpleName() : AdNetwork.getDisplayName(sourceId);
    }

    public void setSourceName(String name) { sourceName = name; }

    @Override
    public int getSourceId() { return sourceId; }

    @Override
    public void setSourceId(int sourceId) { this.sourceId = sourceId; }

    @Override
    public String getUnitId() { return unitId; }

    @Override
    public void setUnitId(String unitId) { this.unitId = unitId == null ? "" : unitId; }

    @Override
    public String getCreativeId() { return creativeId; }

    @Override
    public void setCreativeId(String creativeId) { this.creativeId = creativeId; }

    @Override
    public double getCostPerMille() { return costPerMille; }

    @Override
    public void setCostPerMille(double cpm) { costPerMille = cpm; }

    @Override
    public int getRevenuePrecision() { return revenuePrecision; }

    @Override
    public void setRevenuePrecision(int precision) { revenuePrecision = precision; }

    @Override
    public MediationParameters getExtras() { return extras; }

    @Override
    public void setExtras(MediationParameters extras) { this.extras = extras; }

    @Override
    public MediationAdListener getListener() { return listener; }

    @Override
    public void setListener(MediationAdListener listener) { this.listener = listener; }

    /** The ad of another network this one stands for (an ad won inside another mediation). */
    public MediationAd getInformation() { return information; }

    /** Takes the source, unit, creative and price of the given ad. */
    public void setInformation(MediationAd ad) {
        information = ad;
        // A null ad only clears the link; the fields copied earlier keep their values.
        if (ad == null) return;
        sourceId = ad.getSourceId();
        sourceName = ad.getSourceName();
        unitId = ad.getUnitId();
        creativeId = ad.getCreativeId();
        costPerMille = ad.getCostPerMille();
        revenuePrecision = ad.getRevenuePrecision();
        // Extras already set are kept. The other ad's extras are taken only when none are set.
        if (extras == null) extras = ad.getExtras();
    }

    /**
     * Expired only once destroy has run.
     */
    @Override
    public boolean isExpired() { return destroyed; }

    /** Called when the SDK sees the ad's view on screen, for ads tracked by the SDK. */
    public void onViewImpression(View view) {
        // Read once so the null check and the call use the same listener.
        MediationAdListener l = listener;
        if (l != null) l.onAdImpression(this);
    }

    /** The SDK tracks the impression: the ImpressionTracker calls onViewImpression once the view is seen on screen. */
    public void overrideImpressionHandling(View view) {
        internalImpressionTracker = true;
        // A null view only marks the ad as SDK-tracked. No tracker starts, so no view impression
        // is reported.
        if (view != null) new com.velvovik.internal.content.ImpressionTracker(view, this);
    }

    @Override
    public void destroy() {
        destroyed = true;
        // Dropping the listener stops later clicks and view impressions from being reported.
        listener = null;
    }
}
