/*
 * Adds setters to a unit request, so an adapter can fill in unit, bidding, size and display values
 * itself before it asks for signals or an ad.
 */
package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdSize;
import com.velvovik.mediation.api.MediationAdLoadCallback;
import com.velvovik.mediation.api.MediationAdSignalCallback;

/** A unit request an adapter builds itself to load through another network. */
public interface MediationMutableAdUnitRequest extends MediationAdUnitRequest {
    void setUnitId(String unitId);

    void setBidResponse(String bidResponse);

    void setFloor(double floor);

    void setSourceId(int sourceId);

    void setAdSize(AdSize size);

    int getAdChoicesPlacement();

    void setAdChoicesPlacement(int placement);

    boolean isStartVideoMuted();

    void setVideoMuted(boolean muted);

    /**
     * Signals and loaded ads come back through the given callback rather than as a return value.
     */
    void collectSignals(MediationAdSignalCallback callback);

    void loadAd(MediationAdLoadCallback callback);

    void initAndLoadAd(MediationAdLoadCallback callback);

    void initAndCollectSignals(MediationAdSignalCallback callback);
}
