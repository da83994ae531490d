package com.talmevex.adsdk.inner.ad.model;

/**
 * The creative a bid names: its id, type and URL.
 */
public final class BidInfo {
    /**
     * A plain holder; fields stay null until the bid is filled in.
     */
    public String creativeId;
    public String mimeType;
    public String url;
}
