package com.bytedance.sdk.component.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.log.process.ProcessNameUtils;

/** Main-process check and process suffix, read from the current process name. */
public class ProcessUtils {
    /** True when the process name is the package name (or cannot be read). */
    public static boolean isMainProcess(Context context) {
        String name = ProcessNameUtils.getProcessName();
        // An unreadable name counts as the main process.
        return TextUtils.isEmpty(name) || name.equals(context.getPackageName());
    }

    /** The part after the colon of "package:suffix", or the simple process name. */
    public static String getProcessSuffix(Context context) {
        String name = ProcessNameUtils.getProcessName();
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int colon = name.indexOf(':');
        // "com.app:push" gives "push". A name with no colon, such as the main process's package
        // name, gives the simple process name instead.
        return colon >= 0 ? name.substring(colon + 1) : ProcessNameUtils.getSimpleProcessName();
    }
}
