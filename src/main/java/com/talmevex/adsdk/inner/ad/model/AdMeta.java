package com.talmevex.adsdk.inner.ad.model;

/**
 * What is known of a campaign's creative once fetched: its size, texts and cached bytes.
 */
public final class AdMeta {
    /**
     * Every field keeps its Java default (zero or null) until the creative is fetched and it is
     * set.
     */
    public int width;
    public int height;
    public String creativeId;
    public String title;
    public String description;
    public long cachedSize;
    public long duration;
    public BidInfo bidInfo;
}
