package com.talmevex.adsdk.inner.data.model;

import com.talmevex.adsdk.inner.ad.model.AdState;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra creatives that came with an ad, in order of preference.
 */
public final class AdPayload {
    /**
     * Never null and starts empty; callers add to it in place.
     */
    public final List<AdState> states = new ArrayList<>();
}
