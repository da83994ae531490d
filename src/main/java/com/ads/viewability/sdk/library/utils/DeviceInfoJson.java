/*
 * Builds a small JSON object describing the device: its manufacturer and model joined as
 * "manufacturer; model", the platform API level as a string, and the fixed OS name "Android". For
 * example, a Pixel phone on API 34 gives osVersion "34".
 */
package com.ads.viewability.sdk.library.utils;

import android.os.Build;

import org.json.JSONObject;

public final class DeviceInfoJson {

    public static JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        JsonUtils.put(info, "deviceType", getDeviceName());
        JsonUtils.put(info, "osVersion", Integer.toString(Build.VERSION.SDK_INT));
        JsonUtils.put(info, "os", "Android");
        return info;
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        StringBuilder sb = new StringBuilder();
        sb.append(manufacturer);
        sb.append("; ");
        sb.append(model);
        return sb.toString();
    }

}
