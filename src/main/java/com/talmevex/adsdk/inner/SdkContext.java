/*
 * Holds per-SDK state shared by the ad code: the Android Context plus the init and global config
 * passed at construction, and a set of public device and app fields that this class never assigns
 * itself. Device id and OAID go to DeviceIdProvider on every call with no caching, while the
 * version code is read once and then cached.
 */
package com.talmevex.adsdk.inner;

import android.content.Context;

import com.talmevex.adsdk.api.base.InitConfig;
import com.talmevex.adsdk.base.common.device.DeviceIdProvider;
import com.talmevex.adsdk.base.common.utils.ActivityUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.inner.config.GlobalConfig;

public final class SdkContext {
    public String appKey;
    public String sessionId;
    public int osType;
    public String osVersion;
    public String deviceModel;
    public String imei;
    public String androidId;
    public String appBundle;
    public int sdkVersionCode;
    public long buildTime;
    public String country;

    /** Lazily cached versionCode; -1 when it cannot be read. */
    private long cachedVersionCode = 0L;

    public final Context context;
    public InitConfig initConfig;
    public final GlobalConfig config;

    public SdkContext(Context context, InitConfig initConfig, GlobalConfig adBinderFactory) {
        this.context = context;
        this.initConfig = initConfig;
        this.config = adBinderFactory;
    }

    public final String getDeviceId() {
        String id = DeviceIdProvider.getDeviceId(context);
        return StringUtils.nullToEmpty(id);
    }

    public final String getOaid() {
        String id = DeviceIdProvider.getOaid(context);
        return StringUtils.nullToEmpty(id);
    }

    /**
     * App versionCode — cached lazily.
     */
    public final long getVersionCode() {
        // Zero marks "not read yet", so a failed read is stored as -1 and never retried; if the
        // read itself returns 0, the lookup repeats on every call.
        if (cachedVersionCode == 0L) {
            try {
                long parsed = ActivityUtils.getVersionCode(context);
                cachedVersionCode = parsed;
            } catch (Exception e) {
                cachedVersionCode = -1L;
            }
        }
        return cachedVersionCode;
    }
}
