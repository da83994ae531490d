// Stand-in for the obfuscated JSON helper of a third-party viewability measurement library.
package com.a.a.a.a.h;

import org.json.JSONException;
import org.json.JSONObject;

public final class c {
    private c() {
    }

    public static void a(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException | NullPointerException ignored) {
        }
    }
}
