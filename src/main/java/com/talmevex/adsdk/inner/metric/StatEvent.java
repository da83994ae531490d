/*
 * Collects key/value data for one metric event and serialises it into a MetricPayload.
 * String-valued entries go in attributes and other objects in extras; toJson copies attributes
 * first and extras second into one JSON object, so an extras key replaces an attribute of the same
 * name.
 */
package com.talmevex.adsdk.inner.metric;

import com.talmevex.adsdk.base.common.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class StatEvent {
    final String eventId;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why putString, putObject and putAll
     * drop nulls before inserting.
     */
    final Map<String, String> attributes = new ConcurrentHashMap<>();
    private final Map<String, Object> extras = new ConcurrentHashMap<>();

    /**
     * Records no action or begin_ts attributes.
     */
    public StatEvent() {
        this.eventId = "";
    }

    public StatEvent(String eventId) {
        this.eventId = eventId;
        putString("action", eventId);
        // begin_ts is wall-clock milliseconds at construction.
        putLong("begin_ts", System.currentTimeMillis());
    }

    public final MetricPayload toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.attributes != null) {
                for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
                    jsonObject.putOpt(entry.getKey(), entry.getValue());
                }
            }
            if (this.extras != null) {
                for (Map.Entry<String, Object> e : this.extras.entrySet()) {
                    jsonObject.putOpt(e.getKey(), e.getValue());
                }
            }
        } catch (Exception ignored) {
        }

        return new MetricPayload(eventId, jsonObject.toString());
    }

    public final void putInt(String key, int value) {
        // Numbers are stored as strings, so putInt("w", 320) appears in the JSON as "w":"320".
        this.attributes.put(key, String.valueOf(value));
    }

    public final void putLong(String key, long value) {
        this.attributes.put(key, String.valueOf(value));
    }

    public final void putObject(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null) return;
        this.extras.put(key, value);
    }

    public final void putString(String key, String value) {
        if (StringUtils.isEmpty(key) || value == null) return;
        this.attributes.put(key, value);
    }

    public final void putAll(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            attributes.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("eventId = ").append(eventId).append(":");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        return sb.toString();
    }
}
