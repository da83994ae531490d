package com.ads.viewability.sdk.library.adsession;

/** The kind of device the library runs on. */
public enum DeviceCategory {
    /**
     * ordinal() follows this order, so reordering the constants changes ordinals.
     */
    CTV,
    MOBILE,
    OTHER
}
