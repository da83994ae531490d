package com.talmevex.adsdk.inner.monitor;

/**
 * The format a web creative is shown in.
 */
public enum AdFormat2 {
    BANNER,
    INTERSTITIAL
}
