package com.talmevex.adsdk.base.render;

/**
 * A measurement vendor named by a campaign: its script URL, key and parameters.
 */
public final class MediaAsset {
    public final String vendorUrl;
    public final String vendorKey;
    public final String params;

    public MediaAsset(String vendorUrl, String vendorKey, String params) {
        // Values are kept as given, and any of them may be null.
        this.vendorUrl = vendorUrl;
        this.vendorKey = vendorKey;
        this.params = params;
    }
}
