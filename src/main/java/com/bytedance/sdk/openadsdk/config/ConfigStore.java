package com.bytedance.sdk.openadsdk.config;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** JSON config values by source and key, as the settings delivered to the SDK set them. */
public class ConfigStore {
    private static final Map<String, JSONObject> values = new ConcurrentHashMap<>();

    public static JSONObject get(String key, JSONObject def, String source) {
        // Source and key are joined with a slash, so ("a/b", "c") and ("a", "b/c") share one
        // entry.
        JSONObject value = values.get(source + "/" + key);
        return value != null ? value : def;
    }

    public static void put(String key, JSONObject value, String source) {
        // ConcurrentHashMap rejects null values, so a null removes the entry instead.
        if (value == null) {
            values.remove(source + "/" + key);
        } else {
            values.put(source + "/" + key, value);
        }
    }
}
