/*
 * Reads the host app's own version code from the package manager via ContextHolder's app context.
 * It returns the code as decimal text, or null when there is no context or the lookup throws.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bytedance.appevent.db.ContextHolder;

/** The host app's version code, as text; null when it cannot be read. */
public class AppInfoUtils {
    public static String getVersionCode() {
        Context context = ContextHolder.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older releases only offer the int field.
            return String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception e) {
            return null;
        }
    }
}
