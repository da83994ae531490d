/*
 * Reads the two device identifiers sent with requests: the Android id from Settings.Secure, with
 * any exception turned into an empty string, and the advertising id from GlobalConfig's stored
 * info, empty when none is stored.
 */
package com.talmevex.adsdk.base.common.device;

import android.content.Context;
import android.provider.Settings;

import com.talmevex.adsdk.base.common.AdvertisingIdInfo;
import com.talmevex.adsdk.inner.config.GlobalConfig;

/**
 * Device ids sent with requests: the Android id and the advertising id.
 */
public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    public static String getDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOaid(Context context) {
        AdvertisingIdInfo info = GlobalConfig.getInstance().getAdvStore();
        return info == null ? "" : info.advertisingId;
    }
}
