package com.talmevex.adsdk.inner.landing;

/**
 * A landing page opened after a click, and how it went.
 */
public final class LandingPage {
    /** 1 opened in the browser, 2 opened by deeplink, 0 nothing to open. */
    public int resultType;
    public String url = "";
    public String source = "";
    /** 1 a URL, 2 HTML. */
    public int urlType;
    public boolean success;
    /**
     * Taken when the object is made, in milliseconds since the epoch.
     */
    public long startTime = System.currentTimeMillis();
}
