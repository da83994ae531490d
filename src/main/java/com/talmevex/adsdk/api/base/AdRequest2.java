/*
 * Base of every ad request: the placement id, a mutable priority, a RequestInfo timing record, and
 * extras read through getExtra; subclasses report the format through getType.
 */
package com.talmevex.adsdk.api.base;

import com.talmevex.adsdk.engine.load.RequestInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad request: the placement, the format (getType) and extras sent along.
 */
public abstract class AdRequest2 {
    public final String placementId;
    public int priority;
    public final RequestInfo loadRecord = new RequestInfo();
    private final Map<String, Object> extras;

    public AdRequest2(String placementId, Map<String, Object> ext) {
        this.placementId = placementId;
        // A null map becomes an empty one, so getExtra on a request built without extras returns
        // null instead of throwing.
        this.extras = ext == null ? new HashMap<String, Object>() : ext;
    }

    /** 1 interstitial, 2 rewarded, 3 banner, 4 native. */
    public abstract int getType();

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public final void recordStartTime() {
        // Only the first call records a start; later calls keep that time.
        if (loadRecord.requestStart == 0) {
            loadRecord.requestStart = System.currentTimeMillis();
        }
    }
}
