// Stand-in for the AppLovin SDK: bundle reads with defaults.
package com.applovin.impl.sdk.utils;

import android.os.Bundle;

public final class BundleUtils {
    private BundleUtils() {}

    public static Bundle getBundle(String key, Bundle defaultValue, Bundle bundle) {
        Bundle value = bundle == null ? null : bundle.getBundle(key);
        return value != null ? value : defaultValue;
    }

    public static String getString(String key, Bundle bundle) { return getString(key, null, bundle); }

    public static String getString(String key, String defaultValue, Bundle bundle) {
        Object value = bundle == null ? null : bundle.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}
