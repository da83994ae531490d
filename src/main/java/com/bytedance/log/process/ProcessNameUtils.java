/*
 * Finds the current process name and caches it in a static field. On Android 9 and later it first
 * tries Application.getProcessName; if that gives nothing, it reflectively calls the hidden
 * ActivityThread.currentProcessName. getSimpleProcessName returns the same name with colons
 * swapped for underscores.
 */
package com.bytedance.log.process;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Utils to read current process name
 */
@SuppressWarnings({"unused"}) // APIs.
public class ProcessNameUtils {

    // Cache for getProcessName. It stays null or empty only when both lookups fail, so each later
    // call repeats the lookups.
    private static String processName;

    /**
     * Read current process name by reflecting ActivityThread.currentProcessName
     *
     * @return current process name.
     */
    private static String readProcessNameReflectively() {
        String processName = null;
        try {
            // Passing false loads the class without running its static initializers.
            final Class<?> forName = Class.forName(
                    "android.app.ActivityThread",
                    false,
                    Application.class.getClassLoader());
            final Method declaredMethod = forName.getDeclaredMethod("currentProcessName", new Class[0]);
            declaredMethod.setAccessible(true);
            // The method is static, so the receiver is null. Any failure here, such as a missing
            // class or method, leaves the result null.
            final Object invoke = declaredMethod.invoke(null, new Object[0]);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
        } catch (Throwable ignored) {
            // Ignored.
        }
        return processName;
    }

    /**
     * @return process name returned from {@link Application#getProcessName()} (since Android 9).
     */
    private static String getProcessNameFromApplication() {
        String processName = null;
        // API level 28 is Android 9, the first release with Application.getProcessName.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                processName = Application.getProcessName();
            } catch (Throwable ignored) {
                // Ignored.
            }
        }
        return processName;
    }

    /**
     * beautify process name
     *
     * @return process name without :
     */
    public static String getSimpleProcessName() {
        String processName = getProcessName();
        // For example, "com.app:push" becomes "com.app_push". Null, empty or colon-free names are
        // returned unchanged.
        if (!TextUtils.isEmpty(processName) && processName.contains(":")) {
            processName = processName.replace(":", "_");
        }
        return processName;
    }

    /**
     * @return current process name.
     */
    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        processName = getProcessNameFromApplication();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        processName = readProcessNameReflectively();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        // Both lookups failed, so the result is null or empty.
        return processName;
    }

}
