package com.ads.viewability.sdk.library.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers of the library. */
public final class JsonUtils {
    /** Puts a value, ignoring a key or value JSON cannot hold. */
    public static void put(JSONObject json, String key, Object value) {
        // A failed put is logged and dropped, so the object is left as it was and callers get no
        // error.
        try {
            json.put(key, value);
        } catch (NullPointerException | JSONException e) {
            DebugLogger.logException("JSONException during JSONObject.put for name [" + key + "]", e);
        }
    }
}
