/*
 * Holds timing and descriptive data for one ad request; each instance gets a random UUID as its
 * request id, times start at 0 and strings start empty.
 */
package com.talmevex.adsdk.engine.load;

import java.util.UUID;

public final class RequestInfo {
    public long duration;
    public long endTime = 0;
    public long fillTime = 0;
    public String format = "";
    public final String requestId = UUID.randomUUID().toString();
    public String placementName = "";
    public int priority = 0;
    public String reason = "";
    private int retryCount = 0;
    public long requestStart = 0;
    public long responseTime = 0;
    public String source = "";
    private String sessionTag = "";

    // Stamps the end time only the first time it is called.
    public final void markEnd() {
        // It stamps wall-clock milliseconds, unlike the elapsedRealtime values AbstractAdLoader
        // keeps per placement.
        if (this.endTime == 0) {
            this.endTime = System.currentTimeMillis();
        }
    }
}
