package com.ads.viewability.sdk.library.utils;

import android.app.UiModeManager;
import android.content.res.Configuration;

import com.ads.viewability.sdk.library.adsession.DeviceCategory;

// Detects the type of device that the SDK is running on (mobile, connected TV or other)

public final class DeviceTypeDetector {

    /**
     * Null until assigned elsewhere; while null every caller sees OTHER, so HDMI state is never
     * reported for CTV.
     */
    public static UiModeManager uiModeManager;

    public static DeviceCategory getDeviceType() {
        if (uiModeManager != null) {
            int currentModeType = uiModeManager.getCurrentModeType();
            // Television maps to CTV, normal to MOBILE, and every other mode type (car, watch,
            // desk and so on) to OTHER.
            return currentModeType != Configuration.UI_MODE_TYPE_TELEVISION ? (currentModeType != Configuration.UI_MODE_TYPE_NORMAL ? DeviceCategory.OTHER
                    : DeviceCategory.MOBILE) : DeviceCategory.CTV;
        }
        return DeviceCategory.OTHER;
    }

}
