/*
 * Pairs a serialised metric with its event id, a retry counter that callers can raise, and its
 * creation time in epoch milliseconds.
 */
package com.talmevex.adsdk.inner.metric;

/**
 * One serialised metric and its send attempts.
 */
public final class MetricPayload {
    public final String eventId;
    public final String data;
    public long retryCount;
    public final long createTime = System.currentTimeMillis();

    public MetricPayload(String eventId, String data) {
        this.eventId = eventId;
        this.data = data;
    }
}
