/*
 * Reads and writes single values in a private SharedPreferences file chosen per call, reaching it
 * through the app context that ContextHolder holds. Every method looks the file up again. While no
 * context is held, reads return the caller's default and writes are dropped.
 */
package com.bytedance.sdk.openadsdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.appevent.db.ContextHolder;

/** Values in a named SharedPreferences file; defaults when no context is held. */
public class PrefsStore {
    /**
     * Returns null when ContextHolder has no app context yet; each caller treats that as having no
     * storage.
     */
    private static SharedPreferences prefs(String file) {
        Context context = ContextHolder.getAppContext();
        return context == null ? null : context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static long getLong(String file, String key, long def) {
        SharedPreferences p = prefs(file);
        return p == null ? def : p.getLong(key, def);
    }

    public static int getInt(String file, String key, int def) {
        SharedPreferences p = prefs(file);
        return p == null ? def : p.getInt(key, def);
    }

    public static void put(String file, String key, Object value) {
        SharedPreferences p = prefs(file);
        if (p == null) {
            return;
        }
        SharedPreferences.Editor e = p.edit();
        // Long and Integer values keep their type; anything else, null included, is stored as its
        // String.valueOf text, so null becomes "null".
        if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else {
            e.putString(key, String.valueOf(value));
        }
        // apply() makes the value visible to reads in this process at once but writes it to disk
        // later.
        e.apply();
    }
}
