/*
 * Wraps one private SharedPreferences file that holds the SDK config, its status code and message,
 * its update time, arbitrary strings and two consent flags. init must run first: until it has, the
 * getters answer defaults of 0 or an empty string, while every setter throws IllegalStateException
 * through get. Writes use apply, so they are saved to disk in the background. The three disabled
 * checks all depend on the stored GDPR flag alone.
 */
package com.talmevex.adsdk.base.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved state: the app config and its status, privacy flags and stored values.
 */
public final class PreferenceStore {
    private static final String FILE = "talmevex_sdk";
    private static SharedPreferences prefs;
    private static Context owner;

    private PreferenceStore() {
    }

    /** Opens the store of the app the context belongs to. */
    public static synchronized void init(Context context) {
        // Prefers the application context, so a passed Activity isn't kept in the static field.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Reopens only when nothing is open yet or a different application context arrives; a
        // repeated init for the same app does nothing.
        if (prefs == null || owner != app) {
            owner = app;
            prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences get() {
        if (prefs == null) {
            // Setters go through here, so a write before init fails loudly instead of being
            // dropped.
            throw new IllegalStateException("Talmevex.initialize must be called first.");
        }
        return prefs;
    }

    public static int getConfigCode() {
        return prefs == null ? 0 : prefs.getInt("config_code", 0);
    }

    public static void setConfigCode(int code) {
        get().edit().putInt("config_code", code).apply();
    }

    public static String getConfigMessage() {
        return prefs == null ? "" : prefs.getString("config_msg", "");
    }

    public static void setConfigMessage(String message) {
        get().edit().putString("config_msg", message).apply();
    }

    public static String getSavedConfig() {
        return prefs == null ? "" : prefs.getString("config", "");
    }

    public static void setSavedConfig(String json) {
        get().edit().putString("config", json).apply();
    }

    public static long getLastUpdate() {
        return prefs == null ? 0 : prefs.getLong("config_time", 0);
    }

    public static void setLastUpdate(long time) {
        get().edit().putLong("config_time", time).apply();
    }

    public static String getString(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static void setGdprConsent(boolean consent) {
        get().edit().putBoolean("gdpr", consent).apply();
    }

    public static void setCcpaConsent(boolean consent) {
        get().edit().putBoolean("ccpa", consent).apply();
    }

    /** "1" consent given, "0" refused, "" not told. */
    public static String getGdprConsent() {
        return flag("gdpr");
    }

    public static String getCcpaConsent() {
        return flag("ccpa");
    }

    private static String flag(String key) {
        // A key never written gives an empty string, which is distinct from a stored false.
        if (prefs == null || !prefs.contains(key)) {
            return "";
        }
        return prefs.getBoolean(key, false) ? "1" : "0";
    }

    /** Events are not sent while the user has refused GDPR consent. */
    public static boolean isReportingDisabled() {
        // Only an explicit refusal disables; an unset flag reads as an empty string and leaves
        // reporting on.
        return "0".equals(getGdprConsent());
    }

    public static boolean isStatDisabled() {
        // Same test as the reporting check: only a stored false GDPR flag turns stats off.
        return "0".equals(getGdprConsent());
    }

    /** Third-party trackers are not called while the user has refused GDPR consent. */
    public static boolean isTrackingDisabled() {
        return "0".equals(getGdprConsent());
    }
}
