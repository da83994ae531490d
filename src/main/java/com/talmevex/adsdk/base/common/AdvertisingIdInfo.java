/*
 * Holds an advertising ID and its limit-ad-tracking flag as strings, stamped with the wall-clock
 * millisecond time they were taken. save writes toString() into PreferenceStore under a
 * caller-given key, and parse reads that key back through JSONObject, using the same key names
 * that toString writes. isExpired compares the stamp with ServerClock.INTERVAL.toMillis(1)
 * milliseconds.
 */
package com.talmevex.adsdk.base.common;

import android.text.TextUtils;

import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.common.utils.ServerClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informações de ID de publicidade.
 */
public final class AdvertisingIdInfo {

    /**
     * Shared result of parse when nothing is stored: both strings are empty and lastUpdateTime is
     * 0.
     */
    public static final AdvertisingIdInfo EMPTY = new AdvertisingIdInfo();

    public String advertisingId = "";
    public String limitAdTracking = "";
    private long lastUpdateTime;

    private AdvertisingIdInfo() {
        // Intentionally empty.
    }

    public AdvertisingIdInfo(final String advertisingId, final String limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
        lastUpdateTime = System.currentTimeMillis();
    }

    public static AdvertisingIdInfo parse(final String dataKey) {
        final String json = PreferenceStore.getString(dataKey);
        if (!TextUtils.isEmpty(json)) {
            final AdvertisingIdInfo info = new AdvertisingIdInfo();
            JSONObject o;
            try {
                o = new JSONObject(json);
            } catch (final JSONException e) {
                // Unparseable text becomes an empty object, so the fields below get "" and 0
                // instead of an exception escaping.
                o = new JSONObject();
            }
            info.advertisingId = o.optString("advertisingId");
            info.lastUpdateTime = o.optLong("lastUpdateTime");
            info.limitAdTracking = o.optString("isLimitAdTrackingEnabled");
            return info;
        } else {
            return EMPTY;
        }
    }

    public final void save(final String dataKey) {
        PreferenceStore.putString(dataKey, toString());
    }

    /**
     * 验证ID是否过期。
     */
    public final boolean isExpired() {
        // Math.abs also counts a stamp lying in the future as expired once the gap is large
        // enough; a stamp of 0 from a missing key gives a gap equal to the current epoch time.
        return Math.abs(System.currentTimeMillis() - lastUpdateTime) > ServerClock.INTERVAL.toMillis(1);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("advertisingId='").append(advertisingId).append('\'');
        sb.append(", isLimitAdTrackingEnabled='").append(limitAdTracking).append('\'');
        sb.append(", lastUpdateTime=").append(lastUpdateTime);
        sb.append('}');
        return sb.toString();
    }

}
